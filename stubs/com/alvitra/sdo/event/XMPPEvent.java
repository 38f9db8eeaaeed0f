/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying an XMPP message. */
public class XMPPEvent extends IAbstractDataEvent {
    private Object data;

    public XMPPEvent() {
    }

    public XMPPEvent(Object data) {
        this.data = data;
    }

    public Object getData() throws SecurityViolationException { return data; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return data;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
