/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.rowset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alvitra.lib.utils.SQLType;

/** Column names and java.sql.Types codes of a row set. */
public class RowMetaData implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> columnNames = new ArrayList<String>();
    private List<Integer> columnTypes = new ArrayList<Integer>();
    private boolean hasReturnCode;

    public void addColumn(String name, SQLType type) {
        addColumn(name, type.getJdbcType());
    }

    /** @param jdbcType a java.sql.Types code */
    public void addColumn(String name, int jdbcType) {
        columnNames.add(name);
        columnTypes.add(jdbcType);
    }

    public int getColumnCount() { return columnNames.size(); }

    public String[] getColumnNames() { return columnNames.toArray(new String[0]); }


    public boolean hasReturnCode() { return hasReturnCode; }
    public void setHasReturnCode(boolean hasReturnCode) { this.hasReturnCode = hasReturnCode; }
}
