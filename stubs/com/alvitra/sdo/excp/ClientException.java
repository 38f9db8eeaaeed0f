/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/** Published as "exception.cli.Interface". */
public class ClientException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.cli.Interface";

    public ClientException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
    public ClientException(int code, String message, Severity severity) { super(EXCEPTION_ID, code, null, message, null, severity); }
    public ClientException(int code, Throwable cause) { super(EXCEPTION_ID, code, null, null, cause, null); }
    public ClientException(int code, String message, Throwable cause) { super(EXCEPTION_ID, code, null, message, cause, null); }
    public ClientException(int code, String message, Throwable cause, Severity severity) { super(EXCEPTION_ID, code, null, message, cause, severity); }
}
