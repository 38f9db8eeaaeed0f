/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.advisory;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** Tells that a thread is blocked, and by which thread. */
public class BlockedThreadAdvisory extends IAbstractDataEvent {
    public static final String EVENT_ID = "advisory.thread.Blocked";

    private long threadId;
    private StackTraceElement[] threadStackTrace;
    private long blockedByThreadId;
    private StackTraceElement[] blockedByThreadStackTrace;

    public BlockedThreadAdvisory(long threadId, StackTraceElement[] threadStackTrace, long blockedByThreadId,
            StackTraceElement[] blockedByThreadStackTrace) {
        setEventId(EVENT_ID);
        this.threadId = threadId;
        this.threadStackTrace = threadStackTrace;
        this.blockedByThreadId = blockedByThreadId;
        this.blockedByThreadStackTrace = blockedByThreadStackTrace;
    }

    public long getThreadId() { return threadId; }
    public StackTraceElement[] getThreadStackTrace() { return threadStackTrace; }
    public long getBlockedByThreadId() { return blockedByThreadId; }
    public StackTraceElement[] getBlockedByThreadStackTrace() { return blockedByThreadStackTrace; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return null;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
