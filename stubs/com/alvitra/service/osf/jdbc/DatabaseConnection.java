/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sef.service.ServiceLogger;

/**
 * One named JDBC connection of a JDBCFactory. Every state it reaches (CONNECTING, CONNECTED, CLOSED) is
 * told to the state listener, every failure to the exception listener. A reliable connection keeps a
 * checker thread from connect() to disconnect(): it pings the connection each check interval and, while
 * it is down, tries to reconnect each reconnect interval (it then stays CONNECTING between attempts).
 */
public class DatabaseConnection {
    private static final int PING_SECONDS = 5;

    private final JDBCFactory factory;
    private final String name;
    private final boolean reliable;
    private volatile Connection connection;
    private volatile ConnectionState state = ConnectionState.CLOSED;
    private volatile boolean open;
    private Thread checker;
    private StateNotificationEventListener stateListener;
    private ExceptionEventListener exceptionListener;
    private ServiceLogger logger;

    DatabaseConnection(JDBCFactory factory, String name, boolean reliable) {
        this.factory = factory;
        this.name = name;
        this.reliable = reliable;
    }

    public String getName() { return name; }
    public ConnectionState getState() { return state; }
    public void setStateNotificationEventListener(StateNotificationEventListener listener) { this.stateListener = listener; }
    public void setExceptionEventListener(ExceptionEventListener listener) { this.exceptionListener = listener; }
    public void setServiceLogger(ServiceLogger logger) { this.logger = logger; }

    /** The JDBC connection, or null while not connected. */
    public Connection getConnection() { return connection; }

    public boolean isClosed() {
        Connection c = connection;
        try {
            return c == null || c.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    /** Opens the connection (nothing if it is connected); a reliable one keeps trying after a failure. */
    public synchronized void connect() throws DatabaseSQLException {
        if (state == ConnectionState.CONNECTED) return;
        open = true;
        if (reliable && checker == null) {
            checker = new Thread(this::check, "jdbc-check-" + name);
            checker.setDaemon(true);
            checker.start();
        }
        setState(ConnectionState.CONNECTING, "Connecting to " + factory.getUrl() + ".");
        try {
            connection = factory.open();
        } catch (SQLException e) {
            DatabaseSQLException error = new DatabaseSQLException(e);
            raiseException(error);
            if (!reliable) setState(ConnectionState.CLOSED, "Connection to " + factory.getUrl() + " failed: " + e.getMessage());
            throw error;
        }
        log("Database connection '" + name + "' connected to " + factory.getUrl() + ".");
        setState(ConnectionState.CONNECTED, "Connected to " + factory.getUrl() + ".");
    }

    public void disconnect() throws DatabaseSQLException {
        Thread t;
        synchronized (this) {
            open = false;
            t = checker;
            checker = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            Connection c = connection;
            connection = null;
            if (state != ConnectionState.CLOSED) setState(ConnectionState.CLOSED, "Disconnected.");
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    DatabaseSQLException error = new DatabaseSQLException(e);
                    error.setConnectionName(name);
                    throw error;
                }
            }
        }
    }

    /** Pings a connected connection (a dead one is closed); tries to reconnect one that is down. */
    public void forceStateCheck() {
        if (state == ConnectionState.CONNECTED) {
            ping();
        } else if (open) {
            try {
                connect();
            } catch (DatabaseSQLException e) {
                // told to the exception listener
            }
        }
    }

    private synchronized void ping() {
        Connection c = connection;
        if (c == null || state != ConnectionState.CONNECTED) return;
        String failure;
        try {
            if (c.isValid(PING_SECONDS)) return;
            failure = "the connection is no longer valid";
        } catch (SQLException e) {
            failure = e.getMessage();
        }
        connection = null;
        try {
            c.close();
        } catch (SQLException e) {
            // already broken
        }
        log("Database connection '" + name + "' lost: " + failure);
        setState(ConnectionState.CLOSED, "Connection lost: " + failure);
    }

    private void check() {
        while (open) {
            try {
                Thread.sleep(Math.max(1, state == ConnectionState.CONNECTED
                        ? factory.getConnectionCheckInterval() : factory.getReconnectInterval()));
            } catch (InterruptedException e) {
                return;
            }
            if (open) forceStateCheck();
        }
    }

    private Connection jdbc() throws SQLException {
        Connection c = connection;
        if (c == null) throw new SQLException("Database connection '" + name + "' is not connected.", "08003");
        return c;
    }

    public void commit() throws SQLException { jdbc().commit(); }
    public void rollback() throws SQLException { jdbc().rollback(); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { jdbc().setAutoCommit(autoCommit); }
    public Statement createStatement() throws SQLException { return jdbc().createStatement(); }

    /** Tells the exception listener of a failure on this connection. */
    public void raiseException(DatabaseSQLException exception) {
        if (exception.getConnectionName() == null) exception.setConnectionName(name);
        ExceptionEventListener listener = exceptionListener;
        if (listener != null) listener.onEvent(exception);
    }

    private void setState(ConnectionState newState, String message) {
        if (newState == state) return;
        state = newState;
        StateNotificationEventListener listener = stateListener;
        if (listener != null) listener.onEvent(new ConnectionStateChangeAdvisory(newState, name, factory.getUrl(), message));
    }

    private void log(String message) {
        if (logger != null) logger.logInfo(message);
    }
}
