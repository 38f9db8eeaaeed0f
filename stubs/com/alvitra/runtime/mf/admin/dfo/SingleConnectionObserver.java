/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

/**
 * Watches one connection that does not reconnect by itself: execute() pings it while it is connected,
 * and otherwise makes one reconnect attempt, until the factory's reconnect.retries failed attempts in a
 * row (0: no limit).
 */
public class SingleConnectionObserver implements Observer {
    private final JDBCFactory factory;
    private final DatabaseConnection connection;
    private int failedAttempts;

    public SingleConnectionObserver(JDBCFactory factory, DatabaseConnection connection) {
        this.factory = factory;
        this.connection = connection;
    }

    @Override
    public synchronized void execute() {
        if (connection.getState() == ConnectionState.CONNECTED) {
            connection.forceStateCheck();
            if (isConnected()) {
                failedAttempts = 0;
                return;
            }
        }
        if (isReconnectRetriesExceeded()) return;
        try {
            connection.connect();
            failedAttempts = 0;
        } catch (DatabaseSQLException e) {
            failedAttempts++;
        }
    }

    @Override
    public synchronized boolean isReconnectRetriesExceeded() {
        return factory.getReconnectRetries() > 0 && failedAttempts >= factory.getReconnectRetries();
    }

    @Override
    public boolean isConnected() { return connection.getState() == ConnectionState.CONNECTED; }

    @Override
    public String getName() { return connection.getName(); }
}
