/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;

/** One named parameter of an SQLQuery and its value. */
public class SQLQueryParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    Object value;
}
