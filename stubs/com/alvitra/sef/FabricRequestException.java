/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.sef.FabricRequest": a request the fabric could not carry out. */
public class FabricRequestException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.sef.FabricRequest";

    public FabricRequestException(Throwable cause) { super(EXCEPTION_ID, cause); }
}
