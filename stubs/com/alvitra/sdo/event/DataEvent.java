/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

/** An event carrying one object; its payload type is a semantic type name (e.g. "string", "RowSet"). */
public class DataEvent extends IAbstractDataEvent implements PayloadEvent {
    private String payloadType;
    private Object data;

    public DataEvent() {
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
        return payloadClass(payloadType, data);
    }

    static Class<?> payloadClass(String payloadType, Object data) {
        if (payloadType != null) {
            try {
                SemanticType type = SemanticTypeCache.getInstance().lookupSemanticType(payloadType);
                return Class.forName(type.getClassName());
            } catch (TypeNamingException | ClassNotFoundException e) {
                // fall through to the data's class
            }
        }
        return data != null ? data.getClass() : Object.class;
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return data;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
