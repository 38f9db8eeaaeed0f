/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository;

public class IllegalStateException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public IllegalStateException(String message) { super(message); }
}
