/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.tfo;

/** A transport factory or connection that its configuration cannot produce. */
public class TransportConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
    public TransportConfigurationException(String message) { super(message); }
    public TransportConfigurationException(String message, Throwable cause) { super(message, cause); }
}
