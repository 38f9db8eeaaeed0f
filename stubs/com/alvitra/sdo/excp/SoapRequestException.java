/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.ws.SoapRequest": a SOAP request that could not be built or sent. */
public class SoapRequestException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.ws.SoapRequest";

    public SoapRequestException(int code, Throwable cause) { super(EXCEPTION_ID, code, null, null, cause, null); }
}
