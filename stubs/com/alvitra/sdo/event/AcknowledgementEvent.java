/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** Acknowledges an event; its data is what it acknowledges. */
public class AcknowledgementEvent extends IAbstractDataEvent {
    private Object data;

    public AcknowledgementEvent() {
    }

    public Object getData() throws SecurityViolationException { return data; }
    public void setData(Object data) throws SecurityViolationException, SDOException { this.data = data; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return data;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
