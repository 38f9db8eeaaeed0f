package com.alvitra.lib.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * <b>Summary:</b><br>
 * Factory for JMS connections to a SonicMQ message broker.
 */
public class AlviTraSonicConnectionFactory implements ConnectionFactory {

    private String brokerHostName = null;

    private int brokerPort = 0;
    private String brokerProtocol = null;
    private String connectID = null;
    private String defaultUserName = null;

    private String defaultPassword = null;
    public AlviTraSonicConnectionFactory() {
    }

    /**
     * Setup the hostname of QM.
     *
     * @param hostname
     */
    public void setHostname(String hostname) {
        brokerHostName = hostname;
    }

    /**
     * Setup the port of QM.
     *
     * @param portnumber
     */
    public void setPort(Integer portnumber) {
        brokerPort = portnumber.intValue();
    }

    /**
     * Sets the broker protocol for QM.
     */
    public void setBrokerProtocol(String protocol) {
        this.brokerProtocol = protocol;
    }

    /**
     * Setup the connectID.
     *
     * @param connId
     */
    public void setConnectId(String connId) {
        this.connectID = connId;
    }

    /**
     * Setup the QM username.
     *
     * @param username
     */
    public void setUsername(String username) {
        this.defaultUserName = username;
    }

    /**
     * Setup the QM password.
     *
     * @param password
     */
    public void setPassword(String password) {
        this.defaultPassword = password;
    }

    /**
     * Create JMS Connection.
     *
     * @return
     * @throws JMSException
     */
    public Connection createConnection() throws JMSException {
        progress.message.jclient.ConnectionFactory factory = instantiateFactory();
        if (factory != null) {
            return factory.createConnection();
        } else {
            throw new JMSException("Some of ConnectionFactory parameters are invalid. Check the connection session properties.");
        }
    }

    public Connection createConnection(String username, String passwd) throws JMSException {
        progress.message.jclient.ConnectionFactory factory = instantiateFactory();
        if (factory != null) {
            return factory.createConnection(username, passwd);
        } else {
            throw new JMSException("Some of ConnectionFactory parameters are invalid. Check the connection session properties.");
        }
    }

    private progress.message.jclient.ConnectionFactory instantiateFactory() throws JMSException {
        return new progress.message.jclient.ConnectionFactory(brokerHostName, brokerPort, brokerProtocol, connectID, defaultUserName, defaultPassword);
    }

}
