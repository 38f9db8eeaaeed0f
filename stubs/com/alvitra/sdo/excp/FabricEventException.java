/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.sef.FabricEvent". */
public class FabricEventException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.sef.FabricEvent";

    public FabricEventException(String message) { super(EXCEPTION_ID, 0, null, message, null, null); }
    public FabricEventException(String message, Throwable cause) { super(EXCEPTION_ID, 0, null, message, cause, null); }
}
