/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.transports;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationException;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sef.service.ServiceLogger;

/**
 * One JMS connection of a TransportFactory. connect() creates and starts the javax.jms.Connection
 * and tells the state listener CONNECTED, upon which the services build their sessions. A JMS
 * failure (the connection's exception listener, or a failed forceStateCheck) closes it, tells the
 * chained JMS listener, the exception listener and the state listener (CLOSED).
 */
public class TransportConnection {
    private final TransportFactory factory;
    private final String name;
    private volatile Connection connection;
    private StateNotificationEventListener stateListener;
    private ExceptionEventListener exceptionEventListener;
    private volatile ExceptionListener exceptionListener;
    private ServiceLogger logger;
    private ConnectionStateValidator validator;

    TransportConnection(TransportFactory factory, String name) {
        this.factory = factory;
        this.name = name;
    }

    public String getName() { return name; }

    public void setStateNotificationEventListener(StateNotificationEventListener listener) { this.stateListener = listener; }
    public void setExceptionEventListener(ExceptionEventListener listener) { this.exceptionEventListener = listener; }
    public void setServiceLogger(ServiceLogger logger) { this.logger = logger; }

    /** The JMS listener told of connection failures, before this connection reports them itself. */
    public void setExceptionListener(ExceptionListener listener) { this.exceptionListener = listener; }

    public void connect() throws TransportException {
        Connection jms = null;
        try {
            ConnectionFactory connectionFactory = factory.createConnectionFactory();
            String user = factory.getProperty(TransportFactory.USER);
            jms = user == null ? connectionFactory.createConnection()
                    : connectionFactory.createConnection(user, factory.getProperty(TransportFactory.PASSWORD));
            jms.setExceptionListener(this::failed);
            jms.start();
        } catch (JMSException | TransportConfigurationException | RuntimeException e) {
            closeQuietly(jms);
            TransportException error = new TransportException(e);
            error.setConnectionName(name);
            throw error;
        }
        connection = jms;
        log("Transport connection '" + name + "' connected.");
        notifyState(ConnectionState.CONNECTED, "Connection '" + name + "' of factory '" + factory.getName() + "' connected.");
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        Connection jms = connection;
        if (jms == null) throw new JMSException("Transport connection '" + name + "' is not connected.");
        return jms.createSession(transacted, acknowledgeMode);
    }

    /**
     * Pings the connection with the factory's validator, if it names one; a failed ping counts as a
     * connection failure. An interrupted caller is being stopped and checks nothing.
     */
    public void forceStateCheck() {
        String validatorClass = factory.getProperty(TransportFactory.VALIDATOR);
        if (validatorClass == null || connection == null || Thread.currentThread().isInterrupted()) return;
        try {
            synchronized (this) {
                if (validator == null) {
                    ConnectionStateValidator created = (ConnectionStateValidator) TransportFactory.loadClass(validatorClass.trim())
                            .getConstructor().newInstance();
                    created.init(factory, name);
                    validator = created;
                }
            }
            validator.ping();
        } catch (TransportException e) {
            lost(e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            log("Unable to create connection state validator " + validatorClass + ": " + e);
        }
    }

    private void failed(JMSException error) {
        ExceptionListener listener = exceptionListener;
        if (listener != null) listener.onException(error);
        lost(new TransportException(error));
    }

    private void lost(TransportException error) {
        Connection jms;
        synchronized (this) {
            jms = connection;
            connection = null;
        }
        if (jms == null) return;
        // not on the JMS client's own thread, which may be the one telling of the failure
        Thread closer = new Thread(() -> closeQuietly(jms), "close-" + name);
        closer.setDaemon(true);
        closer.start();
        error.setConnectionName(name);
        log("Transport connection '" + name + "' lost: " + error.getMessage());
        if (exceptionEventListener != null) exceptionEventListener.onEvent(error);
        notifyState(ConnectionState.CLOSED, "Connection '" + name + "' lost: " + error.getMessage());
    }

    public void disconnect() {
        Connection jms = connection;
        connection = null;
        closeQuietly(jms);
    }

    public void close() {
        disconnect();
        factory.remove(this);
    }

    private void notifyState(ConnectionState state, String message) {
        if (stateListener != null) {
            stateListener.onEvent(new ConnectionStateChangeAdvisory(state, name, null, message));
        }
    }

    private void log(String message) {
        if (logger != null) logger.logInfo(message);
    }

    private static void closeQuietly(Connection jms) {
        if (jms == null) return;
        try {
            jms.close();
        } catch (JMSException | RuntimeException e) {
            // already broken
        }
    }
}
