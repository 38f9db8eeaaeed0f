/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

public class FabricEventSinkException extends Exception {
    private static final long serialVersionUID = 1L;
    public FabricEventSinkException(String message) { super(message); }
}
