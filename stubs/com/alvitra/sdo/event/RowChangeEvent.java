/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.Row;

/** An event carrying a row before and after a change. */
public class RowChangeEvent extends IAbstractDataEvent {
    private Row beforeImage;
    private Row afterImage;

    public RowChangeEvent() {
    }

    public RowChangeEvent(Row beforeImage, Row afterImage) {
        this.beforeImage = beforeImage;
        this.afterImage = afterImage;
    }

    public Row getBeforeImage() throws SecurityViolationException { return beforeImage; }
    public Row getAfterImage() throws SecurityViolationException { return afterImage; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return afterImage;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
