/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

public class SecurityViolationException extends Exception {
    private static final long serialVersionUID = 1L;
    public SecurityViolationException(String message) { super(message); }
}
