/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

/**
 * Runs SQLQuery objects over JDBC and builds them from a table's or procedure's metadata.
 * The i-th ? of a script (outside quotes, brackets and comments) takes the i-th parameter.
 */
public final class SQLQueryFactory {
    private SQLQueryFactory() {}

    /**
     * Runs the query and answers its result sets in order. A call registers its OUT, INOUT and RETURN
     * parameters, writes their values back into them and adds, last, one more row set holding them (with
     * the return code when a RETURN parameter is among them).
     */
    public static List<RowSet> execute(SQLQuery query, int timeoutSeconds, DatabaseConnection connection)
            throws DatabaseSQLException, SQLQueryValidationException, SQLQueryParseException, SQLQueryException {
        placeholders(query);
        List<SQLQueryParameter> parameters = query.getParameters().asList();
        boolean call = query.getQueryType() == SQLQuery.CALL || query.getSqlScript().trim().startsWith("{");
        for (SQLQueryParameter p : parameters) {
            if (!call && isOutput(p)) {
                throw new SQLQueryException("Parameter '" + p.name + "' returns a value, but the query is not a call: " + query.getSqlScript());
            }
        }
        Connection con = connection.getConnection();
        if (con == null) throw new DatabaseSQLException(1000, "Database connection '" + connection.getName() + "' is not connected.");
        try (PreparedStatement st = call ? con.prepareCall(query.getSqlScript()) : con.prepareStatement(query.getSqlScript())) {
            if (timeoutSeconds > 0) st.setQueryTimeout(timeoutSeconds);
            for (int i = 1; i <= parameters.size(); i++) {
                SQLQueryParameter p = parameters.get(i - 1);
                int type = p.getType() != Types.NULL ? p.getType() : Types.VARCHAR;
                if (isOutput(p)) ((CallableStatement) st).registerOutParameter(i, type);
                if (p.getMode() == SQLQueryParameterMode.OUT.getMode() || p.getMode() == SQLQueryParameterMode.RETURN.getMode()) continue;
                if (p.value == null) st.setNull(i, type);
                else if (p.getType() == Types.NULL) st.setObject(i, p.value);
                else st.setObject(i, p.value, p.getType());
            }
            List<RowSet> rowSets = new ArrayList<RowSet>();
            boolean isResultSet = st.execute();
            RowSet outputs = call ? outputs((CallableStatement) st, parameters) : null;
            while (isResultSet || st.getUpdateCount() != -1) {
                if (isResultSet) {
                    try (ResultSet rs = st.getResultSet()) {
                        rowSets.add(toRowSet(rs));
                    }
                }
                isResultSet = st.getMoreResults();
            }
            if (outputs != null) rowSets.add(outputs);
            return rowSets;
        } catch (SQLException e) {
            DatabaseSQLException error = new DatabaseSQLException(e);
            error.setConnectionName(connection.getName());
            throw error;
        }
    }

    /** Runs the queries in order; answers how many ran. */
    public static int execute(SQLQueryBatch batch, int timeoutSeconds, DatabaseConnection connection)
            throws DatabaseSQLException, SQLQueryValidationException, SQLQueryParseException, SQLQueryException {
        int count = 0;
        for (Iterator<SQLQuery> it = batch.getObjectIterator(); it.hasNext();) {
            execute(it.next(), timeoutSeconds, connection);
            count++;
        }
        return count;
    }

    private static boolean isOutput(SQLQueryParameter p) {
        return p.getMode() == SQLQueryParameterMode.OUT.getMode() || p.getMode() == SQLQueryParameterMode.INOUT.getMode()
                || p.getMode() == SQLQueryParameterMode.RETURN.getMode();
    }

    /** The values of the OUT, INOUT and RETURN parameters (read as soon as the call ran), or null if it has none. */
    private static RowSet outputs(CallableStatement st, List<SQLQueryParameter> parameters) throws SQLException {
        RowMetaData meta = new RowMetaData();
        List<Object> values = new ArrayList<Object>();
        Integer returnCode = null;
        for (int i = 1; i <= parameters.size(); i++) {
            SQLQueryParameter p = parameters.get(i - 1);
            if (!isOutput(p)) continue;
            p.value = value(st.getObject(i));
            meta.addColumn(p.name, p.getType());
            values.add(p.value);
            if (p.getMode() == SQLQueryParameterMode.RETURN.getMode()) {
                meta.setHasReturnCode(true);
                if (p.value instanceof Number) returnCode = ((Number) p.value).intValue();
            }
        }
        if (values.isEmpty()) return null;
        RowSet outputs = new RowSet(meta);
        outputs.addToRowSet(values.toArray());
        outputs.setReturnCodeValue(returnCode);
        return outputs;
    }

    private static RowSet toRowSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        RowMetaData meta = new RowMetaData();
        for (int c = 1; c <= md.getColumnCount(); c++) meta.addColumn(md.getColumnLabel(c), md.getColumnType(c));
        RowSet rows = new RowSet(meta);
        while (rs.next()) {
            Object[] row = new Object[md.getColumnCount()];
            for (int c = 1; c <= row.length; c++) row[c - 1] = value(rs.getObject(c));
            rows.addToRowSet(row);
        }
        return rows;
    }

    /** A value a row set can keep: LOBs read out, anything not serializable as its text. */
    private static Object value(Object value) throws SQLException {
        if (value instanceof Clob) return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        if (value instanceof Blob) return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        if (value != null && !(value instanceof Serializable)) return value.toString();
        return value;
    }

    /** The script with each value written in place of its ?, for logs. */
    public static String renderQuery(SQLQuery query) throws SQLQueryParseException, SQLQueryValidationException {
        List<Integer> marks = placeholders(query);
        String script = query.getSqlScript();
        StringBuilder sql = new StringBuilder();
        int from = 0;
        for (int i = 0; i < marks.size(); i++) {
            SQLQueryParameter p = query.getParameters().asList().get(i);
            sql.append(script, from, marks.get(i));
            if (p.getMode() == SQLQueryParameterMode.OUT.getMode() || p.getMode() == SQLQueryParameterMode.RETURN.getMode()) sql.append('?');
            else if (p.value == null) sql.append("NULL");
            else if (p.value instanceof Number || p.value instanceof Boolean) sql.append(p.value);
            else sql.append('\'').append(String.valueOf(p.value).replace("'", "''")).append('\'');
            from = marks.get(i) + 1;
        }
        return sql.append(script.substring(from)).toString();
    }

    public static String renderBatch(SQLQueryBatch batch) throws SQLQueryParseException, SQLQueryValidationException {
        StringBuilder sql = new StringBuilder();
        for (Iterator<SQLQuery> it = batch.getObjectIterator(); it.hasNext();) {
            sql.append(renderQuery(it.next())).append(it.hasNext() ? ";\n" : "");
        }
        return sql.toString();
    }

    /** The offsets of the script's ? placeholders, checked against the parameters. */
    static List<Integer> placeholders(SQLQuery query) throws SQLQueryValidationException, SQLQueryParseException {
        if (query == null || query.getSqlScript() == null || query.getSqlScript().trim().isEmpty()) {
            throw new SQLQueryValidationException("The query has no SQL.");
        }
        String s = query.getSqlScript();
        List<Integer> marks = new ArrayList<Integer>();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = i;
            if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                end = s.indexOf(close, i + 1);
                while (end > 0 && c != '[' && end + 1 < s.length() && s.charAt(end + 1) == close) end = s.indexOf(close, end + 2);
            } else if (s.startsWith("--", i)) {
                end = s.indexOf('\n', i);
                if (end < 0) end = s.length();
            } else if (s.startsWith("/*", i)) {
                end = s.indexOf("*/", i + 2);
                if (end > 0) end++;
            } else if (c == '?') {
                marks.add(i);
            }
            if (end < 0) throw new SQLQueryParseException("Unterminated " + c + " at offset " + i + " of: " + s);
            i = end;
        }
        int count = query.getParameters().asList().size();
        if (marks.size() != count) {
            throw new SQLQueryParseException("The SQL has " + marks.size() + " placeholders but the query " + count + " parameters: " + s);
        }
        return marks;
    }

    // ---- queries from metadata

    public static SQLQuery createForSelect(Connection con, String table) throws SQLException {
        Table t = table(con, table);
        SQLQuery query = new SQLQuery("SELECT " + String.join(", ", t.quoted(t.columns)) + " FROM " + t.name + t.where(), SQLQuery.SELECT);
        t.addParameters(query, t.keys);
        return query;
    }

    public static SQLQuery createForInsert(Connection con, String table) throws SQLException {
        Table t = table(con, table);
        List<String> columns = t.writable();
        SQLQuery query = new SQLQuery("INSERT INTO " + t.name + " (" + String.join(", ", t.quoted(columns)) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", SQLQuery.INSERT);
        t.addParameters(query, columns);
        return query;
    }

    public static SQLQuery createForUpdate(Connection con, String table) throws SQLException {
        Table t = table(con, table);
        t.requireKey();
        List<String> columns = t.writable();
        columns.removeAll(t.keys);
        if (columns.isEmpty()) throw new SQLException("Table " + t.name + " has no column to update besides its key.");
        List<String> set = new ArrayList<String>();
        for (String column : t.quoted(columns)) set.add(column + " = ?");
        SQLQuery query = new SQLQuery("UPDATE " + t.name + " SET " + String.join(", ", set) + t.where(), SQLQuery.UPDATE);
        t.addParameters(query, columns);
        t.addParameters(query, t.keys);
        return query;
    }

    public static SQLQuery createForDelete(Connection con, String table) throws SQLException {
        Table t = table(con, table);
        t.requireKey();
        SQLQuery query = new SQLQuery("DELETE FROM " + t.name + t.where(), SQLQuery.DELETE);
        t.addParameters(query, t.keys);
        return query;
    }

    /** {?=call p(?,...)} when the procedure has a return value, else {call p(?,...)}. */
    public static SQLQuery createForCall(Connection con, String procedure) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String[] name = split(procedure);
        String schema = name[0] != null ? name[0] : con.getSchema();
        String found = null;
        for (String candidate : candidates(name[1])) {
            try (ResultSet rs = md.getProcedures(con.getCatalog(), schema, escape(md, candidate))) {
                if (rs.next()) {
                    found = rs.getString("PROCEDURE_NAME");
                    break;
                }
            }
        }
        if (found == null) throw new SQLException("Procedure " + procedure + " not found.");
        List<SQLQueryParameter> parameters = new ArrayList<SQLQueryParameter>();
        boolean returns = false;
        try (ResultSet rs = md.getProcedureColumns(con.getCatalog(), schema, escape(md, found), null)) {
            while (rs.next()) {
                int kind = rs.getInt("COLUMN_TYPE");
                if (kind == DatabaseMetaData.procedureColumnResult) continue;
                boolean isReturn = kind == DatabaseMetaData.procedureColumnReturn;
                returns |= isReturn;
                SQLQueryParameter p = new SQLQueryParameter(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
                        rs.getInt("NULLABLE") == DatabaseMetaData.procedureNullable, null, null, rs.getInt("LENGTH"),
                        rs.getInt("PRECISION"), rs.getInt("SCALE"), true, isReturn, 0, kind);
                if (isReturn) parameters.add(0, p);
                else parameters.add(p);
            }
        }
        int params = parameters.size() - (returns ? 1 : 0);
        String qualified = (name[0] == null ? "" : name[0] + ".") + quote(md, found);
        SQLQuery query = new SQLQuery("{" + (returns ? "?=" : "") + "call " + qualified + "("
                + String.join(", ", java.util.Collections.nCopies(params, "?")) + ")}", SQLQuery.CALL);
        int ordinal = 0;
        for (SQLQueryParameter p : parameters) {
            query.getParameters().add(new SQLQueryParameter(p.name, p.getType(), p.getTypeName(), p.isNullable(), null, null,
                    p.getLength(), p.getPrecision(), p.getScale(), true, p.isReturnCode(), ++ordinal, p.getMode()));
        }
        return query;
    }

    /** A table's columns (in order), primary key and the metadata to describe each column as a parameter. */
    private static final class Table {
        String name;
        DatabaseMetaData md;
        final List<String> columns = new ArrayList<String>();
        final List<String> keys = new ArrayList<String>();
        final List<String> generated = new ArrayList<String>();
        final Map<String, SQLQueryParameter> described = new HashMap<String, SQLQueryParameter>();

        List<String> quoted(List<String> names) throws SQLException {
            List<String> quoted = new ArrayList<String>();
            for (String n : names) quoted.add(quote(md, n));
            return quoted;
        }

        List<String> writable() {
            List<String> writable = new ArrayList<String>(columns);
            writable.removeAll(generated);
            return writable;
        }

        void requireKey() throws SQLException {
            if (keys.isEmpty()) throw new SQLException("Table " + name + " has no primary key.");
        }

        String where() throws SQLException {
            List<String> conditions = new ArrayList<String>();
            for (String key : quoted(keys)) conditions.add(key + " = ?");
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        void addParameters(SQLQuery query, List<String> names) {
            for (String n : names) {
                SQLQueryParameter d = described.get(n);
                query.getParameters().add(new SQLQueryParameter(n, d.getType(), d.getTypeName(), d.isNullable(), d.getDefaultValue(), null,
                        d.getLength(), d.getPrecision(), d.getScale(), d.isSearchable(), false,
                        query.getParameters().asList().size() + 1, SQLQueryParameterMode.IN.getMode()));
            }
        }
    }

    private static Table table(Connection con, String table) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String[] name = split(table);
        Map<String, Boolean> searchable = new HashMap<String, Boolean>();
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) searchable.put(rs.getString("TYPE_NAME"), rs.getShort("SEARCHABLE") != DatabaseMetaData.typePredNone);
        }
        Table t = new Table();
        t.md = md;
        String schema = name[0] != null ? name[0] : con.getSchema();
        for (String candidate : candidates(name[1])) {
            try (ResultSet rs = md.getColumns(con.getCatalog(), schema, escape(md, candidate), null)) {
                while (rs.next()) {
                    if (!candidate.equals(rs.getString("TABLE_NAME"))) continue;
                    String column = rs.getString("COLUMN_NAME");
                    t.name = (name[0] == null ? "" : name[0] + ".") + quote(md, candidate);
                    t.columns.add(column);
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT")) || "YES".equals(rs.getString("IS_GENERATEDCOLUMN"))) t.generated.add(column);
                    String typeName = rs.getString("TYPE_NAME");
                    t.described.put(column, new SQLQueryParameter(column, rs.getInt("DATA_TYPE"), typeName,
                            rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable, rs.getString("COLUMN_DEF"), null,
                            rs.getInt("CHAR_OCTET_LENGTH"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                            !Boolean.FALSE.equals(searchable.get(typeName)), false, rs.getInt("ORDINAL_POSITION"), SQLQueryParameterMode.IN.getMode()));
                }
            }
            if (!t.columns.isEmpty()) {
                Map<Short, String> keys = new TreeMap<Short, String>();
                try (ResultSet rs = md.getPrimaryKeys(con.getCatalog(), schema, candidate)) {
                    while (rs.next()) keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
                t.keys.addAll(keys.values());
                return t;
            }
        }
        throw new SQLException("Table " + table + " not found.");
    }

    /** [schema or null, name] of "schema.name" or "name". */
    private static String[] split(String qualified) {
        int dot = qualified.lastIndexOf('.');
        return dot < 0 ? new String[] { null, qualified } : new String[] { qualified.substring(0, dot), qualified.substring(dot + 1) };
    }

    /** The name as given, then in upper and in lower case (databases fold unquoted names). */
    private static List<String> candidates(String name) {
        List<String> names = new ArrayList<String>();
        for (String n : new String[] { name, name.toUpperCase(), name.toLowerCase() }) if (!names.contains(n)) names.add(n);
        return names;
    }

    private static String escape(DatabaseMetaData md, String name) throws SQLException {
        String escape = md.getSearchStringEscape();
        return escape == null || escape.isEmpty() ? name : name.replace("_", escape + "_").replace("%", escape + "%");
    }

    /** The name as it is when the database would read it back unchanged, else in the database's quotes. */
    private static String quote(DatabaseMetaData md, String name) throws SQLException {
        boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*") && (md.storesMixedCaseIdentifiers()
                || (md.storesUpperCaseIdentifiers() && name.equals(name.toUpperCase()))
                || (md.storesLowerCaseIdentifiers() && name.equals(name.toLowerCase())));
        String q = md.getIdentifierQuoteString();
        return plain || q == null || q.trim().isEmpty() ? name : q + name + q;
    }
}
