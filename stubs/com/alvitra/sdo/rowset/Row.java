/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.rowset;

import java.io.Serializable;

/** One row with the meta data of its columns. */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private RowMetaData metaData;
    private Object[] values;

    public Row(RowMetaData metaData, Object[] values) {
        this.metaData = metaData;
        this.values = values;
    }

    public RowMetaData getRowMetaData() { return metaData; }
    public Object[] getValues() { return values; }
}
