/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.clients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.config.ServiceConfigurationException;

/**
 * A client factory built from {@code <repository>/factories/<factoryName>.properties}: {@code url},
 * {@code user}, {@code password}, {@code class} (the connection class), {@code type} (default: the
 * class's simple name) and {@code connection.timeout} (seconds); every key also answers
 * getProperty. createConnection makes a new connection of that class and calls init(this).
 */
public class ClientFactory {
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String CLASS = "class";
    public static final String TYPE = "type";
    public static final String TIMEOUT = "connection.timeout";

    private final String factoryName;
    private final Properties properties = new Properties();
    private final List<ClientConnection> connections = new ArrayList<>();

    public ClientFactory(String factoryName) throws ServiceConfigurationException {
        this.factoryName = factoryName;
        try {
            properties.putAll(SemanticObjectReferenceStore.loadFactory(factoryName));
        } catch (IOException e) {
            throw new ServiceConfigurationException("Cannot read client factory '" + factoryName + "' from "
                    + SemanticObjectReferenceStore.getFactoryFile(factoryName) + ": " + e);
        }
        if (getProperty(CLASS) == null) {
            throw new ServiceConfigurationException("Client factory '" + factoryName + "' names no connection class (" + CLASS + ").");
        }
    }

    public String getProperty(String name) { return properties.getProperty(name); }
    public Properties getProperties() { return properties; }
    public String getFactoryName() { return factoryName; }
    public String getUrl() { return getProperty(URL); }
    public String getDefaultUser() { return getProperty(USER); }
    public String getDefaultPassword() { return getProperty(PASSWORD); }

    public String getFactoryType() {
        String type = getProperty(TYPE);
        return type != null ? type : getProperty(CLASS).substring(getProperty(CLASS).lastIndexOf('.') + 1);
    }

    /** The connection timeout in seconds, 0 when none is set. */
    public int getConnectionTimeout() {
        String timeout = getProperty(TIMEOUT);
        return timeout == null || timeout.trim().isEmpty() ? 0 : Integer.parseInt(timeout.trim());
    }

    public ClientConnection createConnection() throws ClientException {
        ClientConnection connection;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            connection = (ClientConnection) Class.forName(getProperty(CLASS).trim(), true,
                    loader != null ? loader : getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ClientException(1006, "Cannot create connection '" + getProperty(CLASS) + "' of factory '" + factoryName + "'.", e);
        }
        connection.init(this);
        synchronized (connections) {
            connections.add(connection);
        }
        return connection;
    }

    /** Disconnects every connection this factory made that is still open, and forgets them. */
    public void destroyAll() throws Exception {
        Exception failure = null;
        synchronized (connections) {
            for (ClientConnection connection : connections) {
                try {
                    if (connection.getState() != ConnectionState.CLOSED) connection.disconnect();
                } catch (Exception e) {
                    failure = e;
                }
            }
            connections.clear();
        }
        if (failure != null) throw failure;
    }

    @Override
    public String toString() {
        return getFactoryType() + "." + factoryName + " (" + getUrl() + ")";
    }
}
