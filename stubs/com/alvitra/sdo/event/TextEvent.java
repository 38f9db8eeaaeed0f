/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying text. */
public class TextEvent extends IAbstractDataEvent {
    private String text;

    public TextEvent() {
    }

    public String getText() throws SecurityViolationException { return text; }
    public void setText(String text) throws SecurityViolationException, SDOException { this.text = text; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return text;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
