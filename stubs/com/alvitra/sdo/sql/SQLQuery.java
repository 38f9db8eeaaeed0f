/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;

/** An SQL statement with named parameters; clone() gives a deep copy whose parameters can be set apart. */
public class SQLQuery extends CloneableDataObject {
    private static final long serialVersionUID = 1L;

    private String sqlScript;
    private SQLQueryParameterList parameters = new SQLQueryParameterList();

    public SQLQueryParameterList getParameters() { return parameters; }
}
