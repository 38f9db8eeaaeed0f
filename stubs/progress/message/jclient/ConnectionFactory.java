/* Stand-in for SonicMQ's client class progress.message.jclient.ConnectionFactory (Progress sonic_Client.jar, not on
   Maven Central): hands on to the ActiveMQ client, connecting to <protocol>://<host>:<port> of an ActiveMQ broker. */
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ConnectionFactory extends ActiveMQConnectionFactory {

    /** SonicMQ's broker address parts and default credentials; the connect id becomes the JMS client id. */
    public ConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String connectID,
            String defaultUserName, String defaultPassword) {
        super(defaultUserName, defaultPassword, (brokerProtocol == null ? "tcp" : brokerProtocol) + "://" + brokerHostName + ":" + brokerPort);
        if (connectID != null) {
            setClientID(connectID);
        }
    }
}
