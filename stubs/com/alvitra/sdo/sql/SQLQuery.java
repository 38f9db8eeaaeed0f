/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.util.Iterator;

import com.alvitra.sdo.CloneableDataObject;

/**
 * An SQL statement whose ? placeholders take its parameters in order; clone() gives a deep copy whose
 * parameters can be set apart. A CALL query (or a script in {call ...} form) runs as a callable statement.
 */
public class SQLQuery extends CloneableDataObject {
    private static final long serialVersionUID = 1L;

    /** Query types (0: not given). */
    public static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, CALL = 5;

    private String sqlScript;
    private int queryType;
    private SQLQueryParameterList parameters = new SQLQueryParameterList();

    public SQLQuery() {
    }

    public SQLQuery(String sqlScript, int queryType) {
        this.sqlScript = sqlScript;
        this.queryType = queryType;
    }

    public String getSqlScript() { return sqlScript; }
    public int getQueryType() { return queryType; }
    /** The parameters (an empty list when the XML a query was read from names none). */
    public SQLQueryParameterList getParameters() {
        if (parameters == null) parameters = new SQLQueryParameterList();
        return parameters;
    }

    public Iterator<SQLQueryParameter> getParameterIterator() { return getParameters().iterator(); }
}
