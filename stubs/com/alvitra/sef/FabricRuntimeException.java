/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

public class FabricRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public FabricRuntimeException(String message) { super(message); }
}
