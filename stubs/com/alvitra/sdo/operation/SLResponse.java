/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.operation;

import java.io.Serializable;

import com.alvitra.sdo.rowset.RowSet;

/** The answer to a service-language statement: a row set, a text, or a failure. */
public class SLResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private RowSet rowSet;
    private String text;
    private boolean ok;
    private Exception exception;

    public SLResponse(RowSet rowSet) {
        this.rowSet = rowSet;
        this.ok = true;
    }

    public SLResponse(String text, boolean ok) {
        this.text = text;
        this.ok = ok;
    }

    /** A failed statement. */
    public SLResponse(Exception exception) {
        this.exception = exception;
        this.ok = false;
    }

    public boolean isOK() { return ok; }
    public RowSet getRowSet() { return rowSet; }
    public String getText() { return text; }
    public Exception getException() { return exception; }
}
