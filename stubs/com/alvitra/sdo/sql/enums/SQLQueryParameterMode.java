/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql.enums;

import java.sql.DatabaseMetaData;

/** How a parameter passes its value; getMode() is the java.sql.DatabaseMetaData procedureColumn* code. */
public enum SQLQueryParameterMode {
    IN(DatabaseMetaData.procedureColumnIn),
    INOUT(DatabaseMetaData.procedureColumnInOut),
    OUT(DatabaseMetaData.procedureColumnOut),
    RETURN(DatabaseMetaData.procedureColumnReturn);

    private final int mode;

    SQLQueryParameterMode(int mode) { this.mode = mode; }

    public int getMode() { return mode; }
}
