/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/** Published as "exception.sef.ServiceFramework". */
public class ServiceFrameworkException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.sef.ServiceFramework";

    public ServiceFrameworkException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
    public ServiceFrameworkException(int code, Throwable cause) { super(EXCEPTION_ID, code, null, null, cause, null); }
    public ServiceFrameworkException(int code, String message, Throwable cause) { super(EXCEPTION_ID, code, null, message, cause, null); }
    public ServiceFrameworkException(int code, String message, Throwable cause, Severity severity) { super(EXCEPTION_ID, code, null, message, cause, severity); }
}
