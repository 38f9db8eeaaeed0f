/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.advisory;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** Tells that two threads are deadlocked. */
public class ThreadDeadlockAdvisory extends IAbstractDataEvent {
    public static final String EVENT_ID = "advisory.thread.Deadlock";

    private long firstThreadId;
    private StackTraceElement[] firstThreadStackTrace;
    private long secondThreadId;
    private StackTraceElement[] secondThreadStackTrace;

    public ThreadDeadlockAdvisory(long firstThreadId, StackTraceElement[] firstThreadStackTrace, long secondThreadId,
            StackTraceElement[] secondThreadStackTrace) {
        setEventId(EVENT_ID);
        this.firstThreadId = firstThreadId;
        this.firstThreadStackTrace = firstThreadStackTrace;
        this.secondThreadId = secondThreadId;
        this.secondThreadStackTrace = secondThreadStackTrace;
    }

    public long getFirstThreadId() { return firstThreadId; }
    public StackTraceElement[] getFirstThreadStackTrace() { return firstThreadStackTrace; }
    public long getSecondThreadId() { return secondThreadId; }
    public StackTraceElement[] getSecondThreadStackTrace() { return secondThreadStackTrace; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return null;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
