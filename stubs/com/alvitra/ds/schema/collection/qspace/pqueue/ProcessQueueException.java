/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.qspace.ProcessQueue": a process queue failed. */
public class ProcessQueueException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.qspace.ProcessQueue";

    public ProcessQueueException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
}
