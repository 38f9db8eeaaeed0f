/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.accessor;

public class FabricComponentAccessorException extends Exception {
    private static final long serialVersionUID = 1L;
    public FabricComponentAccessorException(String message, Throwable cause) { super(message, cause); }
}
