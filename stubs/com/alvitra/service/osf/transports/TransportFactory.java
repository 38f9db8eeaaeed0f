/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.transports;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ConnectionFactory;

import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationException;

/**
 * A JMS transport factory, read from {@code <repository>/factories/<name>.properties}:
 * <pre>
 * connection.factory  the javax.jms.ConnectionFactory class (default org.apache.activemq.ActiveMQConnectionFactory),
 *                     loaded through the thread context class loader
 * user, password      given to createConnection(user, password) when user is set
 * validator           a ConnectionStateValidator class that forceStateCheck() pings with (optional)
 * any other key       a property of the ConnectionFactory bean: set&lt;Key&gt;(String|Integer|Long|Boolean), e.g.
 *                     brokerURL=tcp://127.0.0.1:61616, or hostname=... and port=... for the lib/jms factories
 * </pre>
 * The runtime keeps one factory per file; a factory keeps the connections it made, by name.
 */
public class TransportFactory {
    public static final String CONNECTION_FACTORY = "connection.factory";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String VALIDATOR = "validator";
    private static final String DEFAULT_CONNECTION_FACTORY = "org.apache.activemq.ActiveMQConnectionFactory";
    private static final Set<String> OWN_KEYS = Set.of(CONNECTION_FACTORY, USER, PASSWORD, VALIDATOR);
    private static final Map<File, TransportFactory> FACTORIES = new ConcurrentHashMap<>();

    private final String name;
    private final Properties properties;
    private final Map<String, TransportConnection> connections = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    private TransportFactory(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    /** The factory of that name, read from the repository the first time it is asked for. */
    public static TransportFactory getFactory(String factoryName) throws TransportConfigurationException {
        File file = SemanticObjectReferenceStore.getFactoryFile(factoryName);
        TransportFactory factory = FACTORIES.get(file);
        if (factory != null) return factory;
        Properties properties;
        try {
            properties = SemanticObjectReferenceStore.loadFactory(factoryName);
        } catch (IOException e) {
            throw new TransportConfigurationException("Unable to read transport factory '" + factoryName + "' from " + file + ": " + e.getMessage(), e);
        }
        return FACTORIES.computeIfAbsent(file, f -> new TransportFactory(factoryName, properties));
    }

    public String getName() { return name; }

    public String getProperty(String key) { return properties.getProperty(key); }

    /** A new, not yet connected connection, registered under a name of its own. */
    public TransportConnection createConnection() {
        TransportConnection connection = new TransportConnection(this, name + "-" + sequence.incrementAndGet());
        connections.put(connection.getName(), connection);
        return connection;
    }

    public TransportConnection lookupConnection(String connectionName) throws TransportConfigurationException {
        TransportConnection connection = connectionName == null ? null : connections.get(connectionName);
        if (connection == null) {
            throw new TransportConfigurationException("Transport factory '" + name + "' has no connection '" + connectionName + "'.");
        }
        return connection;
    }

    void remove(TransportConnection connection) {
        connections.remove(connection.getName());
    }

    /** A new instance of the configured ConnectionFactory class with its bean properties set. */
    ConnectionFactory createConnectionFactory() throws TransportConfigurationException {
        String className = properties.getProperty(CONNECTION_FACTORY, DEFAULT_CONNECTION_FACTORY).trim();
        Object factory;
        try {
            factory = loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new TransportConfigurationException("Unable to create connection factory " + className + ": " + e, e);
        }
        if (!(factory instanceof ConnectionFactory)) {
            throw new TransportConfigurationException(className + " is not a javax.jms.ConnectionFactory.");
        }
        for (String key : properties.stringPropertyNames()) {
            if (!OWN_KEYS.contains(key)) {
                setProperty(factory, key, properties.getProperty(key).trim());
            }
        }
        return (ConnectionFactory) factory;
    }

    static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : TransportFactory.class.getClassLoader());
    }

    private static void setProperty(Object bean, String key, String text) throws TransportConfigurationException {
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + key)) {
                Class<?> type = m.getParameterTypes()[0];
                Object value;
                if (type == String.class) value = text;
                else if (type == Integer.class || type == int.class) value = Integer.valueOf(text);
                else if (type == Long.class || type == long.class) value = Long.valueOf(text);
                else if (type == Boolean.class || type == boolean.class) value = Boolean.valueOf(text);
                else continue;
                try {
                    m.invoke(bean, value);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new TransportConfigurationException("Unable to set '" + key + "' on " + bean.getClass().getName() + ": " + e, e);
                }
            }
        }
        throw new TransportConfigurationException(bean.getClass().getName() + " has no property '" + key + "'.");
    }
}
