/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.operation;

public class ParsingException extends Exception {
    private static final long serialVersionUID = 1L;
    public ParsingException(String message) { super(message); }
}
