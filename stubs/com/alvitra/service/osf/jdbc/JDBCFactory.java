/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;

/**
 * A JDBC connection factory read from {@code <repository>/factories/<factoryName>.properties}:
 * <pre>
 * url                        the JDBC URL (required); connections are opened through DriverManager
 * user, password             given to the driver when set
 * driver                     a driver class to load first (optional)
 * catalog                    set on each new connection (optional)
 * query.timeout              seconds a statement may run, 0 = no limit (default 0)
 * reliable                   true: a connection checks itself and reconnects by itself (default false)
 * connection.check.interval  ms between checks of a reliable connection (default 10000)
 * reconnect.interval         ms between reconnect attempts (default 5000)
 * reconnect.retries          failed attempts after which an observer gives up, 0 = never (default 0)
 * </pre>
 */
public class JDBCFactory {
    private final String name;
    private final Properties properties = new Properties();
    private final AtomicInteger sequence = new AtomicInteger();
    private boolean reliableConnection;

    public JDBCFactory(String factoryName) throws JDBCConfigurationException {
        this.name = factoryName;
        try {
            properties.putAll(SemanticObjectReferenceStore.loadFactory(factoryName));
        } catch (IOException e) {
            throw new JDBCConfigurationException("Cannot read JDBC factory '" + factoryName + "' from "
                    + SemanticObjectReferenceStore.getFactoryFile(factoryName) + ": " + e, e);
        }
        if (getUrl() == null) throw new JDBCConfigurationException("JDBC factory '" + factoryName + "' names no url.");
        reliableConnection = Boolean.parseBoolean(text("reliable", "false"));
        try {
            getQueryTimeout();
            getConnectionCheckInterval();
            getReconnectInterval();
            getReconnectRetries();
        } catch (IllegalArgumentException e) {
            throw new JDBCConfigurationException(e.getMessage());
        }
    }

    private String text(String key, String dflt) {
        String value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? dflt : value.trim();
    }

    private long number(String key, long dflt) {
        try {
            return Long.parseLong(text(key, String.valueOf(dflt)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("JDBC factory '" + name + "': " + key + " is not a number.");
        }
    }

    public String getName() { return name; }
    public String getUrl() { return properties.getProperty("url") == null ? null : properties.getProperty("url").trim(); }
    public String getCatalog() { return text("catalog", null); }
    public int getQueryTimeout() { return (int) number("query.timeout", 0); }
    public long getConnectionCheckInterval() { return number("connection.check.interval", 10000); }
    public long getReconnectInterval() { return number("reconnect.interval", 5000); }
    public int getReconnectRetries() { return (int) number("reconnect.retries", 0); }
    public boolean isReliableConnection() { return reliableConnection; }
    public void setReliableConnection(boolean reliable) { this.reliableConnection = reliable; }

    /** A new, not yet connected connection; reliable if the factory is reliable now. */
    public DatabaseConnection createConnection() throws JDBCConfigurationException {
        String driver = text("driver", null);
        if (driver != null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class.forName(driver, true, loader != null ? loader : getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new JDBCConfigurationException("JDBC factory '" + name + "': driver " + driver + " not found.", e);
            }
        }
        return new DatabaseConnection(this, name + "-" + sequence.incrementAndGet(), reliableConnection);
    }

    Connection open() throws SQLException {
        Properties info = new Properties();
        if (text("user", null) != null) info.setProperty("user", text("user", null));
        if (properties.getProperty("password") != null) info.setProperty("password", properties.getProperty("password"));
        Connection connection = DriverManager.getConnection(getUrl(), info);
        if (getCatalog() != null) connection.setCatalog(getCatalog());
        return connection;
    }

    @Override
    public String toString() { return name + " (" + getUrl() + ")"; }
}
