/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event reporting an error by its message. */
public class ExceptionEvent extends IAbstractDataEvent {
    private String errorMessage;

    public ExceptionEvent() {
    }

    public ExceptionEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() throws SecurityViolationException { return errorMessage; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return errorMessage;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
