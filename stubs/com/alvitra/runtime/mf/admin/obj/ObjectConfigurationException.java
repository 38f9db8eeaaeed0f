/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.obj;

public class ObjectConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
    public ObjectConfigurationException(String message) { super(message); }
    public ObjectConfigurationException(String message, Throwable cause) { super(message, cause); }
}
