/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The parameters of an SQLQuery, in order, found by name. */
public class SQLQueryParameterList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SQLQueryParameter> list = new ArrayList<SQLQueryParameter>();

    /** The parameter of that name, or null. */
    public SQLQueryParameter get(String name) {
        for (SQLQueryParameter parameter : asList()) {
            if (parameter.name != null && parameter.name.equals(name)) return parameter;
        }
        return null;
    }

    /** Sets the value of the parameter of that name. */
    public void set(String name, Object value) {
        SQLQueryParameter parameter = get(name);
        if (parameter == null) throw new IllegalArgumentException("The query has no parameter '" + name + "'.");
        parameter.value = value;
    }

    public void add(SQLQueryParameter parameter) { asList().add(parameter); }

    Iterator<SQLQueryParameter> iterator() { return asList().iterator(); }

    List<SQLQueryParameter> asList() {
        if (list == null) list = new ArrayList<SQLQueryParameter>(); // read from XML without entries
        return list;
    }
}
