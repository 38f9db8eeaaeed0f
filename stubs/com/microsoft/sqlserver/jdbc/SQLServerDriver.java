/*
 * Stand-in for the Microsoft SQL Server JDBC driver (not the vendor's product): it accepts
 * jdbc:sqlserver:// URLs and hands on to an H2 TCP server (com.h2database:h2) in MSSQLServer mode.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * jdbc:sqlserver://host[:port][;name=value...] (port 1433 if none) is opened as
 * jdbc:h2:tcp://host:port/database;MODE=MSSQLServer, where database is the databaseName (or database)
 * setting of the URL or the properties, else "master"; setCatalog(name) moves the connection to the H2
 * database of that name. Start the H2 server at that host and port, e.g.
 * {@code java -cp h2.jar org.h2.tools.Server -tcp -tcpPort 1433 -baseDir <dir> -ifNotExists};
 * a database name such as mem:master also works.
 */
public class SQLServerDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String[] parts = url.substring(PREFIX.length()).split(";");
        Properties settings = new Properties();
        if (info != null) settings.putAll(info);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) settings.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
        String server = parts[0].replaceFirst("\\\\[^:]*", ""); // host\instance:port -> host:port
        if (server.isEmpty()) server = settings.getProperty("serverName", "localhost");
        if (server.indexOf(':') < 0) server = server + ":" + settings.getProperty("portNumber", "1433");
        String database = settings.getProperty("databaseName", settings.getProperty("database", "master"));
        Properties h2 = new Properties();
        if (settings.getProperty("user") != null) h2.setProperty("user", settings.getProperty("user"));
        if (settings.getProperty("password") != null) h2.setProperty("password", settings.getProperty("password"));
        return open(server, database, h2);
    }

    /** A connection whose setCatalog(name) moves it to the H2 database of that name, as SQL Server's does. */
    private static Connection open(String server, String database, Properties h2) throws SQLException {
        Connection[] current = { h2(server, database, h2) };
        String[] catalog = { database };
        return (Connection) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("setCatalog") && args[0] != null && !args[0].equals(catalog[0])) {
                        Connection next = h2(server, (String) args[0], h2);
                        current[0].close();
                        current[0] = next;
                        catalog[0] = (String) args[0];
                        return null;
                    }
                    try {
                        return method.invoke(current[0], args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static Connection h2(String server, String database, Properties h2) throws SQLException {
        return new org.h2.Driver().connect("jdbc:h2:tcp://" + server + "/" + database + ";MODE=MSSQLServer", h2);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override
    public int getMajorVersion() { return 13; }
    @Override
    public int getMinorVersion() { return 6; }
    @Override
    public boolean jdbcCompliant() { return false; }
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
