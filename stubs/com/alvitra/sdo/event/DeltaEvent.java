/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying the images of an object before and after a change. */
public class DeltaEvent extends IAbstractDataEvent {
    private Object beforeImage;
    private Object afterImage;

    public DeltaEvent() {
    }

    public DeltaEvent(Object beforeImage, Object afterImage) {
        this.beforeImage = beforeImage;
        this.afterImage = afterImage;
    }

    public Object getBeforeImage() throws SecurityViolationException { return beforeImage; }
    public Object getAfterImage() throws SecurityViolationException { return afterImage; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return afterImage;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
