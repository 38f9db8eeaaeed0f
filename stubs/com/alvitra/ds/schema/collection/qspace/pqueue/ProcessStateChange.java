/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import java.io.Serializable;

/** A process of a process queue that changed state (e.g. UNDELIVERED, UNACKNOWLEDGED, EXPIRED). */
public class ProcessStateChange implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String processGroupId;
    private final String processId;
    private final String state;

    public ProcessStateChange(String processGroupId, String processId, String state) {
        this.processGroupId = processGroupId;
        this.processId = processId;
        this.state = state;
    }

    public String getProcessGroupId() { return processGroupId; }
    public String getProcessId() { return processId; }
    public String getState() { return state; }
}
