/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.ds;

public class DataspaceException extends Exception {
    private static final long serialVersionUID = 1L;
    public DataspaceException(String message) { super(message); }
}
