/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

public class RuntimeContextException extends Exception {
    private static final long serialVersionUID = 1L;
    public RuntimeContextException(String message) { super(message); }
}
