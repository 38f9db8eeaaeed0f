/* Stand-in for OC4J's com.evermind.server.jms.EvermindConnectionFactory (Oracle oc4j.jar, not on Maven Central):
   hands on to the ActiveMQ client, connecting to tcp://<host>:<port> of an ActiveMQ broker (ssl:// with a key or trust store). */
package com.evermind.server.jms;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.apache.activemq.ActiveMQSslConnectionFactory;

public class EvermindConnectionFactory extends ActiveMQSslConnectionFactory {

    /** OC4J's tunnel, provider and XA settings have no ActiveMQ counterpart and are not used. */
    EvermindConnectionFactory(InetAddress host, int port, String tunnel, String keystore, String keystorePassword,
            String truststore, String truststorePassword, String provider, String user, String password,
            String clientID, boolean transacted) throws Exception {
        if (host == null) {
            throw new IllegalArgumentException("No broker host.");
        }
        boolean ssl = keystore != null || truststore != null;
        setBrokerURL((ssl ? "ssl" : "tcp") + "://" + (host instanceof Inet6Address ? "[" + host.getHostAddress() + "]" : host.getHostAddress()) + ":" + port);
        if (keystore != null) {
            setKeyStore(keystore);
            setKeyStorePassword(keystorePassword);
        }
        if (truststore != null) {
            setTrustStore(truststore);
            setTrustStorePassword(truststorePassword);
        }
        setUserName(user);
        setPassword(password);
        if (clientID != null) {
            setClientID(clientID);
        }
    }
}
