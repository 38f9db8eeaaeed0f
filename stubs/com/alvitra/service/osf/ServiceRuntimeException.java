/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf;

/** An unchecked failure of a service while it handles a request. */
public class ServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public ServiceRuntimeException(String message) { super(message); }
}
