/* Stand-in for the platform runtime (not the real product): a service-language session, handed on to H2. */
package com.alvitra.slex.slang;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;

/**
 * Runs service-language statements on one H2 connection, a dataspace being a schema. Translated:
 * [name] is a quoted name (array[...] stays an array); "use TSPACE.X" selects X, creating it when
 * missing; "create [persistent] table"; "truncate collection [c]" (a delete, so it can roll back);
 * "describe collection [c] tuples" (Name, Type rows); "alter collection [c] alter tuple X set data
 * type T"; "list text indexes", "create text index [n] on [c] (columns)" and "reindex text index n",
 * which keep the definitions in DS_CATALOG but build no search structure, as nothing here searches;
 * the column types string, long, sqldate (kept to the millisecond), sqltimestamp, "string array[]"
 * and FLOB(LOCATION '...'), whose contents stay in the row as bytes bound by toFlob('name', ?).
 * Other statements go to H2 as they are. Queries answer their rows, insert/update/delete/truncate
 * one UpdateCount row, everything else OK.
 */
public class SLSession implements MFSession {
    private static final Pattern USE = Pattern.compile("(?is)use\\s+(\\w+)\\.(\\S+)");
    private static final Pattern CREATE_TABLE = Pattern.compile("(?is)create\\s+(?:persistent\\s+)?table\\s");
    private static final Pattern TRUNCATE = Pattern.compile("(?is)truncate\\s+collection\\s+(.+)");
    private static final Pattern DESCRIBE = Pattern.compile("(?is)describe\\s+collection\\s+(.+?)\\s+tuples");
    private static final Pattern ALTER = Pattern.compile(
            "(?is)alter\\s+collection\\s+(.+?)\\s+alter\\s+tuple\\s+(\\S+)\\s+set\\s+data\\s+type\\s+(.+)");
    private static final Pattern LIST_TEXT_INDEXES = Pattern.compile("(?is)list\\s+text\\s+indexes");
    private static final Pattern CREATE_TEXT_INDEX = Pattern.compile("(?is)create\\s+text\\s+index\\s+(.+?)\\s+on\\s+(.+?)\\s*\\((.*)\\)");
    private static final Pattern REINDEX = Pattern.compile("(?is)reindex\\s+text\\s+index\\s+(.+)");
    private static final Pattern COUNTS = Pattern.compile("(?is)(insert|update|delete|truncate)\\b.*");
    private static final Pattern FLOB = Pattern.compile("(?i)\\bFLOB\\s*\\(\\s*LOCATION\\s*'[^']*'\\s*\\)");
    private static final Pattern ARRAY_TYPE = Pattern.compile("(?i)\\barray\\s*\\[\\s*\\]");
    private static final Pattern TO_FLOB = Pattern.compile("(?i)toFlob\\s*\\(\\s*'(?:[^']|'')*'\\s*,\\s*\\?\\s*\\)");
    private static final Map<String, String> TYPES = Map.of("string", "VARCHAR", "long", "BIGINT",
            "sqldate", "TIMESTAMP", "sqltimestamp", "TIMESTAMP");
    private static final Map<String, String> TYPE_NAMES = Map.of("CHARACTER VARYING", "STRING", "BIGINT", "LONG",
            "INTEGER", "INT", "TIMESTAMP", "SQLTIMESTAMP", "DATE", "SQLDATE", "BINARY LARGE OBJECT", "FLOB",
            "CHARACTER VARYING ARRAY", "STRING ARRAY");

    private final Connection connection;

    public SLSession(Connection connection) {
        this.connection = connection;
    }

    /** Runs one operation; a failing one throws. A timeout above 0 ms limits the statement. */
    public SLResponse slangRequest(String operation, long timeout) throws DataspaceException {
        try {
            return execute(operation, new Object[0], timeout);
        } catch (SQLException e) {
            DataspaceException error = new DataspaceException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /** Host: runs one statement with its ? parameters. */
    public SLResponse execute(String statement, Object[] parameters, long timeout) throws SQLException {
        String text = statement.trim();
        Matcher m;
        if ((m = USE.matcher(text)).matches()) {
            if (!m.group(1).equalsIgnoreCase(DataspaceType.TSPACE.name()))
                throw new SQLException("Unknown dataspace type " + m.group(1));
            run("CREATE SCHEMA IF NOT EXISTS " + quote(m.group(2)));
            run("SET SCHEMA " + quote(m.group(2)));
            return new SLResponse((String) null, true);
        }
        if ((m = DESCRIBE.matcher(text)).matches())
            return new SLResponse(describe(m.group(1)));
        if (LIST_TEXT_INDEXES.matcher(text).matches())
            return query("select IndexName from DS_CATALOG.TEXT_INDEXES where Dataspace = CURRENT_SCHEMA order by IndexName");
        if ((m = CREATE_TEXT_INDEX.matcher(text)).matches()) {
            query("select " + translate(m.group(3), false) + " from " + translate(m.group(2), false) + " where 1 = 0");
            update("insert into DS_CATALOG.TEXT_INDEXES values (CURRENT_SCHEMA, ?, ?, ?)",
                    unbracket(m.group(1)), unbracket(m.group(2)), m.group(3).trim());
            return new SLResponse((String) null, true);
        }
        if ((m = REINDEX.matcher(text)).matches()) {
            if (query("select IndexName from DS_CATALOG.TEXT_INDEXES where Dataspace = CURRENT_SCHEMA and IndexName = ?",
                    unbracket(m.group(1))).getRowSet().getRowCount() == 0)
                throw new SQLException("Text index " + m.group(1) + " does not exist");
            return new SLResponse((String) null, true);
        }

        String sql;
        if ((m = ALTER.matcher(text)).matches())
            sql = "ALTER TABLE " + translate(m.group(1), false) + " ALTER COLUMN " + translate(m.group(2), false)
                    + " SET DATA TYPE " + translate(m.group(3), true);
        else if ((m = TRUNCATE.matcher(text)).matches())
            sql = "DELETE FROM " + translate(m.group(1), false);
        else if ((m = CREATE_TABLE.matcher(text)).lookingAt())
            sql = "CREATE TABLE " + translate(text.substring(m.end()), true);
        else
            sql = translate(text, false);

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            if (timeout > 0)
                st.setQueryTimeout((int) Math.max(1, (timeout + 999) / 1000));
            for (int i = 0; i < parameters.length; i++) {
                Object value = parameters[i];
                st.setObject(i + 1, value instanceof java.util.Date && !(value instanceof Timestamp)
                        ? new Timestamp(((java.util.Date) value).getTime()) : value);
            }
            if (st.execute()) {
                try (ResultSet rs = st.getResultSet()) {
                    return new SLResponse(toRowSet(rs));
                }
            }
            if (!COUNTS.matcher(text).matches())
                return new SLResponse((String) null, true);
            RowMetaData meta = new RowMetaData();
            meta.addColumn("UpdateCount", Types.INTEGER);
            RowSet count = new RowSet(meta);
            count.addToRowSet(new Object[] { st.getUpdateCount() });
            return new SLResponse(count);
        }
    }

    /** Host: a quoted H2 name. */
    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * The statement in H2's words: [name] quoted, literals kept, toFlob('name', ?) as ?, and in
     * column definitions the dataspace types.
     */
    static String translate(String text, boolean columns) {
        if (columns)
            text = ARRAY_TYPE.matcher(FLOB.matcher(text).replaceAll("BLOB")).replaceAll("ARRAY");
        StringBuilder sql = new StringBuilder();
        String word = "";
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = i + 1;
            if (c == '\'') {
                end = text.indexOf('\'', i + 1) + 1;
                if (end == 0)
                    end = text.length();
                sql.append(text, i, end);
                word = "";
            } else if (c == '[' && !word.equalsIgnoreCase("array") && text.indexOf(']', i) > 0) {
                end = text.indexOf(']', i) + 1;
                sql.append(quote(text.substring(i + 1, end - 1)));
                word = "";
            } else if (Character.isLetter(c)) {
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
                    end++;
                word = text.substring(i, end);
                Matcher flob = TO_FLOB.matcher(text).region(i, text.length());
                if (word.equalsIgnoreCase("toFlob") && flob.lookingAt()) {
                    end = flob.end();
                    sql.append('?');
                    word = "";
                } else {
                    String type = columns ? TYPES.get(word.toLowerCase()) : null;
                    sql.append(type != null ? type : word);
                }
            } else {
                if (!Character.isWhitespace(c))
                    word = "";
                sql.append(c);
            }
            i = end;
        }
        return sql.toString();
    }

    private RowSet describe(String collection) throws SQLException {
        RowMetaData meta = new RowMetaData();
        meta.addColumn("Name", Types.VARCHAR);
        meta.addColumn("Type", Types.VARCHAR);
        RowSet rowSet = new RowSet(meta);
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("select * from " + translate(collection, false) + " where 1 = 0")) {
            ResultSetMetaData columns = rs.getMetaData();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                String type = columns.getColumnTypeName(i);
                rowSet.addToRowSet(new Object[] { columns.getColumnLabel(i), TYPE_NAMES.getOrDefault(type, type) });
            }
        }
        return rowSet;
    }

    private SLResponse query(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++)
                st.setObject(i + 1, parameters[i]);
            try (ResultSet rs = st.executeQuery()) {
                return new SLResponse(toRowSet(rs));
            }
        }
    }

    private void update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++)
                st.setObject(i + 1, parameters[i]);
            st.executeUpdate();
        }
    }

    private void run(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        }
    }

    private static String unbracket(String name) {
        name = name.trim();
        return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
    }

    private static RowSet toRowSet(ResultSet rs) throws SQLException {
        ResultSetMetaData columns = rs.getMetaData();
        RowMetaData meta = new RowMetaData();
        for (int i = 1; i <= columns.getColumnCount(); i++)
            meta.addColumn(columns.getColumnLabel(i), columns.getColumnType(i));
        RowSet rowSet = new RowSet(meta);
        while (rs.next()) {
            Object[] row = new Object[columns.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Blob)
                    value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                else if (value instanceof Clob)
                    value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                else if (value instanceof Array)
                    value = ((Array) value).getArray();
                row[i] = value;
            }
            rowSet.addToRowSet(row);
        }
        return rowSet;
    }
}
