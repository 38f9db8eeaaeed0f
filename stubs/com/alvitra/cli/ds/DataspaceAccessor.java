/* Stand-in for the platform runtime (not the real product): a service's access to one dataspace, handed on to H2 through an SLSession. */
package com.alvitra.cli.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.slang.SLSession;

/** Runs the statements of SLSession in one dataspace, on a connection of its own. */
public class DataspaceAccessor {
    private final Connection connection;
    private final SLSession session;

    public DataspaceAccessor(Connection connection, String dataspace) throws SQLException {
        this.connection = connection;
        this.session = new SLSession(connection);
        try (Statement st = connection.createStatement()) {
            st.execute("SET SCHEMA " + SLSession.quote(dataspace));
        }
    }

    public boolean isAvailable() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // already gone
        }
    }

    /** A failing statement answers a failed response that carries the exception. */
    public SLResponse invokeLanguageRequest(String statement) {
        try {
            return session.execute(statement, new Object[0], 0);
        } catch (SQLException e) {
            return new SLResponse(e);
        }
    }

    /** The statement's rows; insert, update, delete and truncate answer one UpdateCount row, other statements no rows. */
    public RowSet executeQuery(String statement, Object... parameters) throws DataspaceComponentException {
        try {
            RowSet rowSet = session.execute(statement, parameters, 0).getRowSet();
            return rowSet != null ? rowSet : new RowSet();
        } catch (SQLException e) {
            throw new DataspaceComponentException(e.getMessage(), e);
        }
    }

    public void setAutoCommit(boolean autoCommit) throws DataspaceComponentException {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new DataspaceComponentException(e.getMessage(), e);
        }
    }

    public void commit() throws DataspaceComponentException {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new DataspaceComponentException(e.getMessage(), e);
        }
    }

    public void rollback() throws DataspaceComponentException {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new DataspaceComponentException(e.getMessage(), e);
        }
    }

    /** FLOB contents stay in their rows here, so no file location depends on the session context. */
    public void setSessionContext(SLFileSessionContext context) {
    }
}
