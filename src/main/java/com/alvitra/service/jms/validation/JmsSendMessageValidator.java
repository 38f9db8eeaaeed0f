package com.alvitra.service.jms.validation;

import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.service.osf.transports.ConnectionStateValidator;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportFactory;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

/**
 * Checks a JMS connection by sending a text message to a temporary topic that this validator
 * creates itself. init must run before the first ping, because the producer is built lazily from
 * the looked-up connection.
 */
public class JmsSendMessageValidator implements ConnectionStateValidator
{
    private TransportConnection connection = null;
    private Session session = null;
    private MessageProducer producer = null;
    private TextMessage pollingMessage = null;
    private TemporaryTopic pollingTopic = null;

    @Override
    public void ping() throws TransportException
    {
        try
        {
            if ( producer == null ) {
                initProducer();
            }

            producer.send( pollingMessage );
        }
        catch( JMSException error )
        {
            // Clearing the producer makes the next ping build a new session, topic and message, so
            // later pings do not reuse the session that just failed. The failed session is closed
            // and its topic deleted first, so they do not pile up on the connection.
            try
            {
                if ( pollingTopic != null ) {
                    pollingTopic.delete();
                }
                if ( session != null ) {
                    session.close();
                }
            }
            catch( JMSException ignored )
            {
                // the session went down with its connection
            }
            pollingTopic = null;
            session = null;
            producer = null;
            throw new TransportException( error );
        }
    }

    @Override
    public void init( TransportFactory factory , String connectionName ) throws TransportException
    {
        try
        {
            connection = factory.lookupConnection( connectionName );
        }
        catch( TransportConfigurationException error )
        {
            // Lookup failures become a TransportException with code 1000 and keep only the message
            // text.
            throw new TransportException( 1000 , error.getMessage() );
        }
    }


    private void initProducer() throws JMSException
    {
        session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );

        pollingTopic = session.createTemporaryTopic();
        producer = session.createProducer( pollingTopic );

        pollingMessage = session.createTextMessage();
        pollingMessage.setText( "Polling message..." );
    }
}
