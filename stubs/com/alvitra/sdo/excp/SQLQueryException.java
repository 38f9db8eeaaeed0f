/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.dbms.SQLQuery". */
public class SQLQueryException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.dbms.SQLQuery";

    public SQLQueryException(String message) { super(EXCEPTION_ID, 0, null, message, null, null); }
    public SQLQueryException(String message, Throwable cause) { super(EXCEPTION_ID, 0, null, message, cause, null); }
}
