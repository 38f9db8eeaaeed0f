/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying one object the runtime does not look into; its payload type is a semantic type name (e.g. "string", "RowSet"). */
public class OpaqueEvent extends IAbstractDataEvent implements PayloadEvent {
    private String payloadType;
    private Object data;

    public OpaqueEvent() {
    }

    public Object getData() throws SecurityViolationException {
        return data;
    }

    public void setData(Object data) throws SecurityViolationException {
        this.data = data;
    }

    public String getPayloadType() { return payloadType; }
    public void setPayloadType(String payloadType) { this.payloadType = payloadType; }

    /** The class of the payload type, else the class of the data, else Object. */
    public Class<?> getPayloadClass() {
        return DataEvent.payloadClass(payloadType, data);
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return data;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
