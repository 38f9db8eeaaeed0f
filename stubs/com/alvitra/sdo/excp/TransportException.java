/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.mpi.Transport". */
public class TransportException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.mpi.Transport";

    public TransportException(Throwable cause) { super(EXCEPTION_ID, 0, null, null, cause, null); }
    public TransportException(String code, String message) { super(EXCEPTION_ID, 0, code, message, null, null); }
    public TransportException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
}
