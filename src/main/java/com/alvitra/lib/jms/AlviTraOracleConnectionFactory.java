package com.alvitra.lib.jms;

import com.alvitra.Trace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * <b>Summary:</b><br>
 * Factory for JMS connections to an Oracle message broker.
 */
public class AlviTraOracleConnectionFactory implements ConnectionFactory {

    /**
     * Address of the Oracle messaging broker (destination).
     */
    private InetAddress addr = null;

    /**
     * TCP Port number to connect to the Oracle messaging broker.
     */
    private int port = 0;
    /**
     * A name of the tunnel chain used to connect to the remote host
     */
    private String tunnel = null;
    /**
     * A name of the private key store used to connect to the remote host
     */
    private String keystore = null;
    /**
     * A password of the private key store used to connect to the remote host
     */
    private String keystorePassword = null;
    /**
     * A name of the trusted certificates store used to connect to the remote host
     */
    private String truststore = null;
    /**
     * A password of the trusted certificates store used to connect to the remote host
     */
    private String truststorePassword = null;
    /**
     * A message provider which will be used to serve the job.
     */
    private String provider = null;
    /**
     * A user name to prove to the message broker that you have permission to open a session or so.
     */
    private String user = null;
    /**
     * User password to supplement the user name for authentication to the message broker.
     */
    private String pass = null;
    /**
     * Default client ID to set for connections created.
     */
    private String clientID = null;
    /**
     * Transacted option to set for the connection factory.
     */
    private boolean isXA = false;

    private Class factoryClass = null;

    public AlviTraOracleConnectionFactory() {
        try {
            Trace.logDebug(this, "Loading of transport factory class...");
            factoryClass = Thread.currentThread().getContextClassLoader().loadClass("com.evermind.server.jms.EvermindConnectionFactory");
            Trace.logDebug(this, "Transport factory class has been successfully loaded.");
        } catch (ClassNotFoundException error) {
            Trace.logError(this, "Unable to load transport factory class 'com.evermind.server.jms.EvermindConnectionFactory'.");
        }
    }


    /**
     * Setup the hostname of QM.
     *
     * @param hostname
     */
    public void setHostname(String hostname) {
        setAddr(hostname);
    }

    /**
     * Setup the port of QM.
     *
     * @param portnumber
     */
    public void setPort(Integer portnumber) {
        port = portnumber.intValue();
    }

    /**
     * Set SSL Tunnel (if defined).
     *
     * @param tunnel
     */
    public void setTunnel(String tunnel) {
        this.tunnel = tunnel;
    }

    /**
     * Setup keystore.
     *
     * @param keystore
     */
    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    /**
     * Setup the keystore password.
     *
     * @param keystorePassword
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * Setup truststore.
     *
     * @param truststore
     */
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    /**
     * Setup the truststore password.
     *
     * @param truststorePassword
     */
    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    /**
     * Sets the provider for QM.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Setup the QM username.
     *
     * @param username
     */
    public void setUsername(String username) {
        this.user = username;
    }

    /**
     * Setup the QM password.
     *
     * @param password
     */
    public void setPassword(String password) {
        this.pass = password;
    }

    /**
     * Setup the QM clientID.
     *
     * @param clienId
     */
    public void setClientId(String clienId) {
        this.clientID = clienId;
    }

    /**
     * Setup transacted option of QM.
     *
     * @param transacted
     */
    public void setTransacted(Boolean transacted) {
        this.isXA = transacted.booleanValue();
    }

    private void setAddr(String hostname) {
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unable to resolve broker hostname '" + hostname + "': " + e.getMessage(), e);
        }
    }

    /**
     * Create JMS Connection.
     *
     * @return
     * @throws JMSException
     */
    public Connection createConnection() throws JMSException {
        ConnectionFactory factory = instantiateFactory();
        if (factory != null) {
            return factory.createConnection();
        } else {
            throw new JMSException("Some of ConnectionFactory parameters are invalid. Check the connection session properties.");
        }
    }

    public Connection createConnection(String username, String passwd) throws JMSException {
        ConnectionFactory factory = instantiateFactory();
        if (factory != null) {
            return factory.createConnection(username, passwd);
        } else {
            throw new JMSException("Some of ConnectionFactory parameters are invalid. Check the connection session properties.");
        }
    }

    private ConnectionFactory instantiateFactory() throws JMSException {
        try {
            if (this.factoryClass == null) {
                throw new JMSException("Transport factory class is not loaded.");
            } else {
                Constructor constructor = this.factoryClass.getDeclaredConstructor(new Class[]{InetAddress.class, // addr
                        int.class, // port
                        String.class, // tunnel
                        String.class, // keystore
                        String.class, // keystore password
                        String.class, // truststore
                        String.class, // truststore password
                        String.class, // provider
                        String.class, // username
                        String.class, // password
                        String.class, // clientID
                        boolean.class}); // transacted
                constructor.setAccessible(true);
                return (ConnectionFactory) constructor.newInstance(new Object[]{addr, port, tunnel, keystore, keystorePassword, truststore, truststorePassword, provider, user, pass, clientID, new Boolean(isXA)});
            }
        } catch (NoSuchMethodException error) {
            throw new JMSException(error.getMessage());
        } catch (InstantiationException error) {
            throw new JMSException(error.getMessage());
        } catch (IllegalAccessException error) {
            throw new JMSException(error.getMessage());
        } catch (InvocationTargetException error) {
            throw new JMSException(error.getMessage());
        }
    }

}
