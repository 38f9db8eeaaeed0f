/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.ws.SoapFault": the faultcode and faultstring of a SOAP fault reply. */
public class SoapFaultException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.ws.SoapFault";

    public SoapFaultException(String faultCode, String faultString) { super(EXCEPTION_ID, 0, faultCode, faultString, null, null); }
}
