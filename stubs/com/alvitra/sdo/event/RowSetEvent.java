/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.RowSet;

/** An event carrying a row set. */
public class RowSetEvent extends IAbstractDataEvent {
    private RowSet rowSet;

    public RowSetEvent() {
    }

    public RowSetEvent(RowSet rowSet) {
        this.rowSet = rowSet;
    }

    public RowSet getRowSet() throws SecurityViolationException { return rowSet; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return rowSet;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
