/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

public class ServiceConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
    public ServiceConfigurationException(String message) { super(message); }
    public ServiceConfigurationException(Throwable cause) { super(cause); }
}
