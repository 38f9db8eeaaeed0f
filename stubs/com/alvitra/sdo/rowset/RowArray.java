/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.rowset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Rows that share one meta data. */
public class RowArray implements Serializable {
    private static final long serialVersionUID = 1L;
    private RowMetaData metaData;
    private List<Object[]> rows;

    public RowArray(RowMetaData metaData, List<Object[]> rows) {
        this.metaData = metaData;
        this.rows = new ArrayList<Object[]>(rows);
    }

    public RowMetaData getRowMetaData() { return metaData; }
    public List<Object[]> getRows() { return rows; }
}
