/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.Row;

/** An event carrying one row. */
public class RowEvent extends IAbstractDataEvent {
    private Row row;

    public RowEvent() {
    }

    public RowEvent(Row row) {
        this.row = row;
    }

    public Row getRow() throws SecurityViolationException { return row; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return row;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
