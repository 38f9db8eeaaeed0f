/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** SQL queries run one after another. */
public class SQLQueryBatch implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SQLQuery> queries = new ArrayList<SQLQuery>();

    public void addQuery(SQLQuery query) { getQueries().add(query); }

    public Iterator<SQLQuery> getObjectIterator() { return getQueries().iterator(); }

    private List<SQLQuery> getQueries() {
        if (queries == null) queries = new ArrayList<SQLQuery>(); // read from XML without entries
        return queries;
    }
}
