package com.alvitra.service.jms.evSource;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.transports.ExceptionEventListener;
import com.alvitra.service.osf.transports.StateNotificationEventListener;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportFactory;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The QueueReader is an asynchronous source Custom Contributed Service (CCTS),
 * this CCS retrieves messages from the JMS source and publishes corresponding
 * event into platform.
 *
 * @custom.component-description Custom Contributed Service for retrieving
 * messages from external JMS messaging system.
 * @custom.status prototype
 * @custom.graphic Component.gif
 * @custom.isSingleton <no value entered>
 */
public class QueueReader extends AbstractDaemonService
        implements StateNotificationEventListener, ExceptionEventListener {

    /**
     * Set to true only after the session, both queues, the consumer and the producer have been
     * created on a CONNECTED advisory. It is cleared by the JMS exception listener and by any
     * JMSException in the polling loop. The loop reads it to decide between sleeping and
     * receiving.
     */
    private volatile boolean connected = false;

    /**
     * In milliseconds. It is both the sleep while disconnected and the receive timeout while
     * connected, and it is also returned as the passive iteration interval. doInit overwrites it
     * from polling.interval.
     */
    private long pollingInterval = 5000;

    private TransportFactory transportFactory = null;

    protected TransportConnection connection = null;

    /**
     * This field and the consumer, producer and queues below stay null until the first CONNECTED
     * advisory. They are recreated on every later CONNECTED advisory.
     */
    protected Session session = null;

    protected MessageConsumer msgReceiver = null;

    protected MessageProducer ackSender = null;

    protected Queue sourceQueue = null;

    protected Queue ackQueue = null;

    private String sourceQueueName = null;

    private String ackQueueName = null;

    EventDatagramFactory eventFactory = null;

    private XSerializer serializer = null;

    private String eventId = null;

    /**
    * Performs service child initialization.
    *
    * @see com.alvitra.sef.service.AbstractService.Service#doInit()
    */
   @Override
   public void doInit() {
       // Errors from any step are logged and not rethrown, so the method always reaches the final
       // "initialized" log. Fields after the failing step keep their previous values.
       try {
            super.doInit();
            // Every later step and all logging, including in the catch blocks, go through ctx.
            ctx = context.lookupServiceContext( this );
            sco = ctx.getServiceConfiguration();

            eventFactory = EventDatagramFactory.getInstance();

            ctx.logInfo( "Service initializing..." );

            sourceQueueName = ctx.lookupStringProperty( "source.queue.name" );
            ctx.logDebug( "Source queue name: " + sourceQueueName );
            ackQueueName = ctx.lookupStringProperty( "ack.queue.name" );
            ctx.logDebug( "Ack queue name: " + ackQueueName );
            // The value is used in milliseconds by Thread.sleep and receive(timeout).
            pollingInterval = ctx.lookupNumericProperty( "polling.interval" );
            ctx.logDebug( "Polling interval: " + pollingInterval );
            eventId = ctx.lookupStringProperty( "event.id" );
            ctx.logDebug( "EventId for outgoing events: " + eventId );

            transportFactory = ctx.lookupTransportFactoryProperty( "transport.factory" );
            ctx.logInfo( "Transport factory created successfully." );

            connection = transportFactory.createConnection();
            // Listeners are registered here, before start() calls connect(), so the first state
            // advisory and any transport errors reach this service.
            connection.setStateNotificationEventListener( this );
            connection.setExceptionEventListener( this );

            if ( ctx.getLogger() != null ) {

                connection.setServiceLogger( ctx.getLogger() );

            }

            if ( connection == null ) {

                throw new RuntimeException( "Unable to create connection to message broker." );

            }

            ctx.logInfo( "Transport connection created successfully." );

            // One serializer is used both to parse incoming text into an XMLEvent and to write
            // outgoing acknowledgements.
            serializer = RuntimeContext.getInstance().getXSerializerFactory().getDefaultSerializer();

        }
        catch ( ServiceConfigurationException error ) {

            ctx.logError( "Service initialization error: " + error.getMessage() );

        }
        catch ( RuntimeContextException error ) {

            ctx.logError( "Service initialization error: " + error.getMessage() );
        }
        catch ( Exception error ) {

            ctx.logError( "Service initialization error: " + error.getMessage() );

        }

        ctx.logInfo( "Service initialized." );

    }

    /**
     * Starts service.
     *
     * @throws ServiceFrameworkException when unable to start service.
     * @see com.alvitra.sef.service.IService#start()
     */
    @Override
    public void start()
            throws ServiceFrameworkException {

        ctx.logInfo( "Starting service..." );

        // connect() runs with the manifest class loader as the thread context loader, so classes
        // the transport loads while connecting resolve through it. The caller's loader is put back
        // afterwards.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ClassLoader systemClassLoaderChain = RuntimeContext.getInstance().getPackageManifestManager().getManifestClassLoader();
        Thread.currentThread().setContextClassLoader( systemClassLoaderChain );

        try {

            connection.connect();

        }
        catch ( TransportException error ) {

            ctx.logError( error.getMessage() );
            Thread.currentThread().setContextClassLoader( loader );
            // A connect failure leaves start() here, before super.start(), so the inherited start
            // is never reached.
            throw new RuntimeException( error );

        }

        Thread.currentThread().setContextClassLoader( loader );

        super.start();

        ctx.logInfo( "Service started." );

    }

    /**
     * Called on each transport state change. CONNECTED rebuilds all JMS objects and then sets
     * connected. Any other state marks the service suspect, and that mark is cleared again on the
     * next successful CONNECTED handling.
     */
    public void onEvent( ConnectionStateChangeAdvisory e ) {

        ctx.logInfo( "Transport connection state changed: " + e.getState().toString() );

        //raise event
        try {
            // The advisory is tagged as type.name and republished. Failures here are ignored so
            // the state handling below still runs.
            e.setComponentName( ctx.getType() + "." + ctx.getName() );
            ctx.raiseAdvisory( e );
        }
        catch ( Exception e1 ) {
            // swallow
        }

        if ( e.getState() == ConnectionState.CONNECTED ) {

            try {

                //-------------------------------------------------------
                // Chain the JMS connection exception listener.
                //-------------------------------------------------------

                connection.setExceptionListener( new ExceptionListener() {
                    public void onException( JMSException exception ) {
                        // A JMS-level failure only stops the polling loop from receiving. Polling
                        // resumes when a later CONNECTED advisory rebuilds the session.
                        connected = false;
                    }
                } );

                // The session is not transacted and uses AUTO_ACKNOWLEDGE. For a synchronous
                // receive the broker acknowledgement happens when receive returns, separately from
                // the acknowledgement message sent to the ack queue.
                session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );

                if ( session == null ) {

                    ctx.logError( "Unable to create queue session." );

                }

                ctx.logInfo( "Queue session created successfully." );

                sourceQueue = session.createQueue( sourceQueueName );

                if ( sourceQueue == null ) {

                    ctx.logError( "Unable to resolve source queue." );

                }

                ctx.logInfo( "Source queue resolved successfully: " + sourceQueue );

                ackQueue = session.createQueue( ackQueueName );

                if ( ackQueue == null ) {

                    ctx.logError( "Unable to resolve acknowledge queue." );

                }

                ctx.logInfo( "Acknowledge queue resolved successfully: " + ackQueue );

                msgReceiver = session.createConsumer( sourceQueue );
                ctx.logInfo( "Source queue receiver created successfully." );

                ackSender = session.createProducer( ackQueue );
                ctx.logInfo( "Ack queue sender created successfully." );

                ctx.logInfo( "Connection to the messaging broker opened." );

                // Set only after every object above exists, then the suspect state is cleared. An
                // exception before this point leaves the flag and the suspect state unchanged.
                connected = true;

                // at this point we can reset the exception event state (if
                // anyone was previously set it!)

                ctx.resetSuspectState( SuspectState.SuspectStateOriginator.service() );

            }
            catch ( JMSException error ) {

                error.printStackTrace();
                ctx.logError( error.getMessage() );

            }
            catch ( Throwable error ) {

                error.printStackTrace();

            }
        }
        else {

            // if the state has arrived at a different state then we should note
            // that the state suspect state for this service is dependent on the
            // connection state.

            ctx.setSuspectState( SuspectState.SuspectStateOriginator.service(), "Connection state changed to " + e.getState().toString() );
        }
    }

    /**
     * Service repeatable logic.
     *
     * @see com.alvitra.sef.service.AbstractDaemonService#doRepeatableServiceLogic()
     */
    @Override
    protected void doRepeatableServiceLogic() {

        // Called repeatedly by the daemon. Each call handles at most one message, or sleeps
        // pollingInterval ms when disconnected. Exceptions are caught below and not thrown out.
        try {

            if ( !connected ) {

                // sleep for a short period if we're not connected.
                Thread.sleep( pollingInterval );

            }
            else {

                //------------------------------------------------------------
                // Try to retrieve JMS message from the configured queue.
                //------------------------------------------------------------

                Message msg = msgReceiver.receive( pollingInterval );

                // A null result means the timeout elapsed with no message.
                if ( msg != null ) {

                    ctx.logDebug( "JMS Message [" + msg.getJMSMessageID() + "] received." );

                    //---------------------------------------------------------------
                    // Text message can be translated into fabric event.
                    //---------------------------------------------------------------

                    if ( msg instanceof TextMessage ) {

                        TextMessage txt = ( TextMessage ) msg;

                        Trace.logDebug( QueueReader.class, "\n\nJMS Text Message\n----------------\n" + txt.getText() + "\n----------------\n" );

                        // The body must be an XMLEvent written by this serializer. A parse failure
                        // is only logged and no acknowledgement is sent.
                        XMLEvent xmlEvent = ( XMLEvent ) serializer.deserialize( "XMLEvent", txt.getText() );

                        Trace.logDebug( QueueReader.class, "\n\nFabric XML Event\n----------------\n" + xmlEvent.getXML() + "\n----------------\n" );

                        ctx.logDebug( "JMS Message [" + msg.getJMSMessageID() + "] mapped to event [" + xmlEvent.getEventId() + "]." );

                        //-------------------------------------------------------
                        // Message has been translated into event
                        // successfuly. The acknowledge is prepared, the
                        // fabric event is raised and then the acknowledge
                        // is sent to the acknowledge queue.
                        //-------------------------------------------------------

                        // Reset XMLEvent before dispatch
                        FabricEventSinkFactoryImpl.reset( xmlEvent );

                        // The acknowledgement is built before the event is raised. A null result
                        // means building failed; the event is still raised, but nothing is sent.
                        TextMessage ackMessage = createAcknowledge( txt, xmlEvent );

                        // If raising fails, the RuntimeException is caught by the generic handler
                        // below and the acknowledgement is not sent.
                        raiseEvent( xmlEvent );

                        if ( ackMessage != null ) {

                            sendAcknowledge( ackMessage );

                        }

                    }
                    else {

                        //-----------------------------------------------------------------
                        // Only text messages are supported. All other types
                        // will be simply ignored by the CCS and breadcast to
                        // the exception queue as exception.
                        //-----------------------------------------------------------------

                        Trace.logDebug( QueueReader.class, "Unsupported JMS Message Type '" + msg.getClass().getName() + "' received." );

                        // Non-text messages are reported with WARNING severity and not processed
                        // further. The next call receives the next message.
                        TransportException ex = new TransportException( "JMS-235", "Unsupported JMS Message Type '" + msg.getClass().getName() + "' received." );
                        ex.setConnectionName( connection.getName() );
                        ex.setSeverity( Severity.WARNING );
                        ex.setComponentName( ctx.getType() + "." + ctx.getName() );

                        raiseException( ex );

                    }

                }
                else {

                    //---------------------------------------------------------
                    // Nothing has been received from the JMS queue
                    // on specified timeout.
                    //---------------------------------------------------------
                    Trace.logDebug( QueueReader.class, "No message is available on the queue." );

                }
            }

        }
        catch ( JMSException error ) {

            // The transport is asked to re-check its state, and then a SEVERE exception event is
            // raised.
            connection.forceStateCheck();

            TransportException ex = new TransportException( error );
            ex.setConnectionName( connection.getName() );
            ex.setSeverity( Severity.SEVERE );
            ex.setComponentName( ctx.getType() + "." + ctx.getName() );
            raiseException( ex );

            // From now on each call only sleeps, until a CONNECTED advisory rebuilds the session
            // and sets this flag again.
            connected = false;

        }
        catch ( XSerializerException error ) {

            ctx.logError( "XML Serialization error: " + error.getMessage() );

        }
        catch ( Exception error ) {

            ctx.logError( "Runtime Error: " + error.getClass().getName() );
            ctx.logError( error.getMessage() );

        }

    }

    /**
     * Creates JMS message for acknowledge.
     *
     * @param msg JMS message.
     * @param event FabricEvent.
     * @return TextMessage of acknowledge.
     */
    private TextMessage createAcknowledge( Message msg, EventDatagram event ) {

        // Returns a text message with the serialized AcknowledgementEvent, or null on any failure.
        // Failures are reported and never thrown. msg is used only for its JMS message ID in the
        // logs.
        try {

            ctx.logDebug( "Creation acknowledge for message [" + msg.getJMSMessageID() + "]..." );

            TextMessage message = session.createTextMessage();
            // The acknowledgement carries the whole event as data, plus its correlation id, group
            // id and key.
            AcknowledgementEvent ack = eventFactory.createAcknowledgement( event );

            ack.setData( event );
            ack.setCorrelationId( event.getCorrelationId() );
            ack.setEventGroupId( event.getEventGroupId() );
            ack.setEventKey( event.getEventKey() );

            String ackMessage = serializer.serialize( ack );

            message.setText( ackMessage );

            Trace.logDebug( QueueReader.class, "\nJMS Acknowledgement Message\n---------------------------\n" + ackMessage + "\n---------------------------\n" );

            ctx.logDebug( "Acknowledge for message [" + msg.getJMSMessageID() + "] created." );

            return message;

        }
        catch ( JMSException error ) {

            TransportException ex = new TransportException( error );

            ex.setConnectionName( connection.getName() );
            ex.setComponentName( ctx.getType() + "." + ctx.getName() );
            ex.setSeverity( Severity.SEVERE );

            raiseException( ex );
        }
        catch ( DatagramFactoryException error ) {

            ctx.logError( "Unable to create acknowledge message: " + error.getMessage() );

        }
        catch ( XSerializerException error ) {

            ctx.logError( "Unable to serialize acknowledge message: " + error.getMessage() );

        }
        catch ( Exception error ) {

            ctx.logError( "Unable to send acknowledge message: " + error.getMessage() );

        }

        return null;
    }

    /**
     * Sends acknowledge message to defined queue.
     *
     * @param msg JMS message.
     */
    private void sendAcknowledge( Message msg ) {

        // Failures are reported and not thrown. By this point the event has already been raised.
        try {

            ctx.logDebug( "Sending acknowledge..." );

            ackSender.send( msg );

            ctx.logDebug( "Message acknowledged." );

        }
        catch ( JMSException error ) {

            TransportException ex = new TransportException( error );

            ex.setConnectionName( connection.getName() );
            ex.setComponentName( ctx.getType() + "." + ctx.getName() );
            ex.setSeverity( Severity.SEVERE );

            raiseException( ex );

        }
        catch ( Exception error ) {

            ctx.logError( "Unable to send acknowledge message: " + error.getMessage() );

        }

    }

    /**
     * Stops and unloads service.
     *
     * @see com.alvitra.sef.service.IService#stop()
     */
    @Override
    public void stop()
            throws ServiceFrameworkException {

        ctx.logInfo( "Stopping service..." );

        // The inherited stop runs before the JMS objects are closed. They close in reverse order
        // of creation; those never created (no CONNECTED handled in full) are skipped, and the
        // first exception skips the remaining closes and is only logged.
        super.stop();

        try {
            if ( msgReceiver != null ) {
                msgReceiver.close();
            }
            if ( ackSender != null ) {
                ackSender.close();
            }
            if ( session != null ) {
                session.close();
            }
            connection.disconnect();
        }
        catch ( Exception error ) {
            // swallow
            Trace.logError( this, "Unexpected error during service shutdown: " + error.getMessage() );
        }

        ctx.logInfo( "Service stopped." );

    }

    /**
     * Logs and raises the given exception event.
     *
     * @param exception exception event to raise.
     */
    private void raiseException( IAbstractExceptionEvent exception ) {

        // This method never throws. If dispatching the exception event fails, its message is
        // printed to standard output instead.
        try {
            ctx.logError( ( exception.getMessage() != null ? exception.getMessage() : "Raise Exception with null message." ) );
            ctx.raiseException( exception );
        }
        catch ( Exception error ) {
            System.out.println( "Event dispatch error in raiseException(): " + exception.getMessage() );
        }

    }

    /**
     * Raises the given event after resetting its reply-to.
     *
     * @param event event to raise.
     */
    private void raiseEvent( EventDatagram event ) {

        try {

            // The event is published on the configured event.id.
            event.setEventId( eventId );
            ctx.logDebug( "Raise event [" + event.getEventId() + "]." );

            // replyTo is cleared before dispatch. Any failure is logged and rethrown as a
            // RuntimeException.
            event.resetReplyTo();
            ctx.raiseEvent( event, 0L );

        }
        catch ( Exception ex ) {

            reportAndRethrowError( ex );

        }

    }

    /**
     * Logs the error and rethrows it wrapped in a RuntimeException.
     *
     * @param error error to report.
     */
    private void reportAndRethrowError( Throwable error ) {

        ctx.logError( error.getMessage() );

        throw new RuntimeException( error );

    }

    /**
     * Returns polling interval as defiened in the service
     * configuration profile. Unless specified otherwise,
     *  maps to pollingInterval parameter.
     *
     * @return long containing pollingInterval value.
     */
    protected long getPassiveIterationInterval() {

        // This is the same value used as the sleep and the receive timeout.
        return this.pollingInterval;
    }

    /**
     * Provides stright implementation of IService interren method to expose internals
     * of Version class.
     *
     * @return Version build number.
     * @see IService#getMinorBuild()
     */
    public int getMinorBuild() {

        return Version.getBuild();

    }

    /**
     * Provides straight implementation of IService interface method to expose
     * internals of the Version class.
     *
     * @return Version major version.
     *
     * @see IService#getMajorVersion()
     */
    public int getMajorVersion() {

        return Version.getMajorVersion();

    }

    /**
     * Provides straight implementation of IService interface method to expose
     * internals of the Version class.
     *
     * @return Version minor version.
     *
     * @see IService#getMinorVersion()
     */
    public int getMinorVersion() {

        return Version.getMinorVersion();

    }

    /**
     * Provides version verbose string as obtained from the Version class.
     *
     * @return Version verbose string.
     *
     * @see IService#getVersion()
     */
    public String getVersion() {

        return Version.getVersionString();

    }

    /**
     * Transport errors are only logged here. The connected flag changes only through the advisory
     * handler, the JMS exception listener and the polling loop.
     */
    public void onEvent( TransportException e ) {

        printTransportException( e );

    }

    private void printTransportException( TransportException event ) {

        ctx.logError( "TransportException: " +
                "Connection: " + event.getConnectionName() + "\n" +
                "Severity: " + event.getSeverity() + "\n" +
                "Error Code: " + event.getErrorCodeAsString() + "\n" +
                "Messaage: " + event.getMessage() );

    }

    /**
     * Creates default configuration profile of the service.
     *
     * @return default Sevice Configuration Object.
     *
     * @throws Exception when the configuration cannot be created.
     */
    public static ServiceConfigurationObject generateSco()
            throws Exception {

        // Builds the default profile. The property names defined below must match the names doInit
        // looks up.
        RuntimeContext.getInstance();

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration( RuntimeContext.getInstance(), "prototype", "QueueReader", false );


        // define business logic class name and the version

        sco.setServiceClassName( QueueReader.class.getName() );


        // define service common attributes

        sco.setServiceDescription( "Polls configured JMS server and publishes retrieved messages on specified EventId." );
        sco.setServiceDisplayName( "JMS Queue Reader" );

        sco.setInvokeMode( InvokeMode.ASYNC );


        // define service specific properties

        ServiceConfigurationProperty prop = sco.createProperty( "polling.interval", ServicePropertyType.NUMERIC, null );
        prop.setLabel( "Polling Interval" );
        prop.setDescription( "Specifies queue polling interval." );
        // New profiles get 1000 ms. The field's 5000 applies only until doInit reads this
        // property.
        prop.setValue( Integer.valueOf( 1000 ) );
        sco.addProperty( prop );


        prop = sco.createProperty( "transport.factory", ServicePropertyType.TRANSPORT_FACTORY, null );
        prop.setLabel( "Transport Connection Factory" );
        prop.setDescription( "Specifies JMS connection factory for connection establishment." );
        // doInit creates the connection from the factory that this value names.
        prop.setValue( new TransportFactoryPropertyValue( "FactoryName", "FactoryType" ) );
        sco.addProperty( prop );

        prop = sco.createProperty( "event.id", ServicePropertyType.STRING, null );
        prop.setLabel( "Publish Event Id" );
        prop.setDescription( "Specifies EventId of event which is used to publish retrived messages." );
        // Keep this equal to the id passed to addActionableEvent below.
        prop.setValue( "event.message" );
        sco.addProperty( prop );

        prop = sco.createProperty( "source.queue.name", ServicePropertyType.STRING, null );
        prop.setLabel( "Source Queue Name" );
        prop.setDescription( "Specifies name of the queue for message retrieval." );
        // This must be set in the profile. It is passed to createQueue on every CONNECTED
        // advisory.
        prop.setValue( "" );
        sco.addProperty( prop );

        prop = sco.createProperty( "ack.queue.name", ServicePropertyType.STRING, null );
        prop.setLabel( "Acknowledge Queue Name" );
        prop.setDescription( "Specifies name of the queue for message receipt acknowledgement." );
        // This must be set in the profile. It is passed to createQueue on every CONNECTED
        // advisory.
        prop.setValue( "" );
        sco.addProperty( prop );

        // declare published events as well as incoming event interest

        sco.addActionableEvent( "event.message" );
        sco.addException( "exception.mpi.Transport" );

        return sco;

    }

}
