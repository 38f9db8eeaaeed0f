/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;

/**
 * One parameter of an SQLQuery and its value, described as JDBC's getColumns/getProcedureColumns
 * describe a column: type is a java.sql.Types code (0: not given), mode a procedureColumn* code (0: IN).
 */
public class SQLQueryParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    Object value;
    private int type;
    private String typeName;
    private boolean nullable;
    private String defaultValue;
    private int length;
    private int precision;
    private int scale;
    private boolean searchable;
    private boolean returnCode;
    private int ordinal;
    private int mode;

    public SQLQueryParameter() {
    }

    public SQLQueryParameter(String name, int type, String typeName, boolean nullable, String defaultValue, Object value,
            int length, int precision, int scale, boolean searchable, boolean returnCode, int ordinal, int mode) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.value = value;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.searchable = searchable;
        this.returnCode = returnCode;
        this.ordinal = ordinal;
        this.mode = mode;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public String getTypeName() { return typeName; }
    public boolean isNullable() { return nullable; }
    public String getDefaultValue() { return defaultValue; }
    public Object getValue() { return value; }
    public int getLength() { return length; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }
    public boolean isSearchable() { return searchable; }
    public boolean isReturnCode() { return returnCode; }
    public int getOrdinal() { return ordinal; }
    public int getMode() { return mode; }
}
