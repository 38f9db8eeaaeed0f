/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import java.sql.SQLException;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.dbms.SQLStatement". Not an SQLException: it carries the SQL state of one. */
public class DatabaseSQLException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.dbms.SQLStatement";

    private String sqlState;

    public DatabaseSQLException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
    public DatabaseSQLException(int code, String message, Throwable cause) {
        super(EXCEPTION_ID, code, null, message, cause, null);
        sqlState = stateOf(cause);
    }
    public DatabaseSQLException(String message, Throwable cause) {
        super(EXCEPTION_ID, 0, null, message, cause, null);
        sqlState = stateOf(cause);
    }
    /** Copies the code, state and message of the SQLException. */
    public DatabaseSQLException(SQLException cause) {
        super(EXCEPTION_ID, cause.getErrorCode(), null, cause.getMessage(), cause, null);
        sqlState = cause.getSQLState();
    }

    private static String stateOf(Throwable cause) {
        return cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null;
    }

    public String getSQLState() { return sqlState; }

    @Override
    protected java.io.Serializable getExtraState() { return sqlState; }

    @Override
    protected void setExtraState(java.io.Serializable state) { sqlState = (String) state; }
}
