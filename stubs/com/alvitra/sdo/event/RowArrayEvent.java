/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.RowArray;

/** An event carrying rows. */
public class RowArrayEvent extends IAbstractDataEvent {
    private RowArray rowArray;

    public RowArrayEvent() {
    }

    public RowArrayEvent(RowArray rowArray) {
        this.rowArray = rowArray;
    }

    public RowArray getRowArray() throws SecurityViolationException { return rowArray; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return rowArray;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
