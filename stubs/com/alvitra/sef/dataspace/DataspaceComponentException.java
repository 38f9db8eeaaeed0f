/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.dataspace;

public class DataspaceComponentException extends Exception {
    private static final long serialVersionUID = 1L;
    public DataspaceComponentException(String message, Throwable cause) { super(message, cause); }
}
