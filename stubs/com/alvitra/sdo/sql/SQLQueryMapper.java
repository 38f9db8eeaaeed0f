/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.util.ArrayList;
import java.util.List;

import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.RowSet;

/**
 * Binds a template query to rows: each row gives one copy of the template whose parameters take the
 * values of the columns of the same name (case aside); parameters without such a column keep theirs.
 * At most maxQueries rows are mapped, from the first (0 or less: every row).
 */
public class SQLQueryMapper {
    private final SQLQuery template;
    private final int maxQueries;

    public SQLQueryMapper(SQLQuery template, int maxQueries) {
        this.template = template;
        this.maxQueries = maxQueries;
    }

    public List<SQLQuery> map(RowSet rows) throws SQLQueryValidationException, SQLQueryParseException {
        SQLQueryFactory.placeholders(template);
        String[] columns = rows.getRowMetaData().getColumnNames();
        List<SQLQuery> queries = new ArrayList<SQLQuery>();
        for (Object[] row : rows.getData()) {
            if (maxQueries > 0 && queries.size() >= maxQueries) break;
            SQLQuery query = (SQLQuery) template.clone();
            for (SQLQueryParameter parameter : query.getParameters().asList()) {
                for (int c = 0; c < columns.length; c++) {
                    if (columns[c].equalsIgnoreCase(parameter.name)) parameter.value = row[c];
                }
            }
            queries.add(query);
        }
        return queries;
    }
}
