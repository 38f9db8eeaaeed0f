/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying audit data. */
public class AuditEvent extends IAbstractDataEvent {
    private Object auditData;

    public AuditEvent() {
    }

    public AuditEvent(Object auditData) {
        this.auditData = auditData;
    }

    public Object getAuditData() throws SecurityViolationException { return auditData; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return auditData;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
