/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

public class SDOException extends Exception {
    private static final long serialVersionUID = 1L;
    public SDOException(String message) { super(message); }
    public SDOException(String message, Throwable cause) { super(message, cause); }
}
