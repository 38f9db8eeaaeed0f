/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.StreamState;

/** An event telling that a stream opened, closed or aborted. */
public class StreamStateEvent extends IAbstractDataEvent {
    private StreamState streamState;

    public StreamStateEvent() {
    }

    public void setStreamState(StreamState streamState) throws SecurityViolationException, SDOException { this.streamState = streamState; }

    /** The state's name, or null when no state is set. */
    public String getStateMessage() throws SecurityViolationException {
        return streamState == null ? null : streamState.name();
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return streamState;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
