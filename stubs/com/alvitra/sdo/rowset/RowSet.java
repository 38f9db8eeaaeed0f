/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Rows in memory read with a JDBC-style cursor: 1-based columns, the cursor starts before the first row. */
public class RowSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private RowMetaData metaData;
    private List<Object[]> rows = new ArrayList<Object[]>();
    private Integer returnCodeValue;
    /** 0 = before the first row, rows.size()+1 = after the last. */
    private transient int cursor;

    public RowSet() {
        this(new RowMetaData());
    }

    public RowSet(RowMetaData metaData) {
        this.metaData = metaData;
    }

    /** Appends a row; it must have one value per column. */
    public void addToRowSet(Object[] row) throws SQLException {
        if (row == null || row.length != metaData.getColumnCount())
            throw new SQLException("Row has " + (row == null ? 0 : row.length) + " values, the row set has "
                    + metaData.getColumnCount() + " columns");
        rows.add(row.clone());
    }

    public int getRowCount() { return rows.size(); }
    public RowMetaData getRowMetaData() { return metaData; }
    public List<Object[]> getData() { return rows; }

    public Integer getReturnCodeValue() { return returnCodeValue; }
    public void setReturnCodeValue(Integer returnCodeValue) { this.returnCodeValue = returnCodeValue; }

    public boolean next() {
        if (cursor <= rows.size()) cursor++;
        return cursor <= rows.size();
    }

    public void beforeFirst() { cursor = 0; }

    /** Moves to the given row (negative: counted from the end); true if the cursor is on a row. */
    public boolean absolute(int row) {
        int target = row >= 0 ? row : rows.size() + 1 + row;
        if (target < 0) target = 0;
        if (target > rows.size()) target = rows.size() + 1;
        cursor = target;
        return cursor >= 1 && cursor <= rows.size();
    }

    public Object getObject(int column) throws SQLException {
        if (cursor < 1 || cursor > rows.size()) throw new SQLException("The cursor is not on a row");
        Object[] row = rows.get(cursor - 1);
        if (column < 1 || column > row.length) throw new SQLException("Invalid column index " + column);
        return row[column - 1];
    }

    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not an int: " + value, e);
        }
    }

    public boolean getBoolean(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    public java.sql.Date getDate(int column) throws SQLException {
        Long millis = millis(column);
        return millis == null ? null : new java.sql.Date(millis);
    }

    public java.sql.Timestamp getTimestamp(int column) throws SQLException {
        Object value = getObject(column);
        if (value instanceof java.sql.Timestamp) return (java.sql.Timestamp) value;
        Long millis = millis(column);
        return millis == null ? null : new java.sql.Timestamp(millis);
    }

    private Long millis(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) return null;
        if (value instanceof java.util.Date) return ((java.util.Date) value).getTime();
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return java.sql.Timestamp.valueOf(value.toString().trim()).getTime();
        } catch (IllegalArgumentException e) {
            throw new SQLException("Not a date: " + value, e);
        }
    }
}
