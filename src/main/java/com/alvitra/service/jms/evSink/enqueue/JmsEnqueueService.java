/*
 * Sends each incoming event to one JMS queue, either serialized as text or mapped to a matching
 * JMS message type, as chosen by the output format. doInit reads the target queue name and format,
 * creates the connection from the configured transport factory and picks a serializer; start
 * connects. The session, queue and producer are built in onEvent when the connection reports
 * CONNECTED, and any other state marks the service suspect. enqueue converts each event and sends
 * it through that producer; stop closes producer, session and connection in that order.
 */
package com.alvitra.service.jms.evSink.enqueue;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.file.evSink.OutputFormat;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.transports.StateNotificationEventListener;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * enqueue relies on doInit, start and a CONNECTED advisory having run in that order; until the
 * advisory arrives, session and msgSender are null.
 */
public class JmsEnqueueService extends AbstractService implements StateNotificationEventListener {

    /**
     * Member variables
     */
    protected TransportConnection connection = null;
    /**
     * Created in onEvent and used by enqueue to build every message; null until the first
     * CONNECTED advisory.
     */
    protected Session session = null;
    /**
     * Producer bound to targetQueue; every message from enqueue goes through it.
     */
    protected MessageProducer msgSender = null;

    protected Queue targetQueue = null;
    protected String targetQueueName = null;

    protected TransportFactory transportFactory = null;

    /**
     * An XSerializer for XML and SPECIFIC, the JSON serializer for JSON; enqueue serializes with
     * it only in the XML and JSON branches.
     */
    protected TextSerializer serializer = null;

    protected boolean connected = false;
    /**
     * SPECIFIC until doInit replaces it with the configured value, which decides both the
     * serializer and how enqueue builds messages.
     */
    private OutputFormat outputFormat = OutputFormat.SPECIFIC;

    public JmsEnqueueService() {
        super();
    }

    /**
     * @see Service
     */
    public void destroy() {
    }

    /**
     * Returns this package's Version string, for example "JmsEnqueue: Release 3.8 b2".
     */
    public String getVersion() {
        return Version.getVersionString();
    }

    /**
     * @see Service
     */
    protected void doInit() {


        // Catches Throwable, so an Error in any step also becomes a RuntimeException; only the
        // message text is carried over, not the cause.
        try {
            ctx.logInfo("Service initializing...");

            // Initialize service properties
            this.targetQueueName = ctx.lookupStringProperty(SCOProperties.TARGET_QUEUE_NAME);
            ctx.logInfo("Target queue name : " + targetQueueName);
            // valueOf needs the exact constant name: "XML" gives OutputFormat.XML, while "xml"
            // throws IllegalArgumentException, which is rethrown below.
            this.outputFormat = OutputFormat.valueOf(ctx.lookupEnumProperty(SCOProperties.OUTPUT_FORMAT));
            ctx.logInfo("Output format : " + outputFormat);

            // Transports
            this.transportFactory = ctx.lookupTransportFactoryProperty(SCOProperties.TRANSPORT_FACTORY);
            ctx.logInfo("Transport factory created successfully.");

            // Created, not connected; start connects it and the listener routes its state changes
            // to onEvent.
            this.connection = this.transportFactory.createConnection();
            this.connection.setStateNotificationEventListener(this);
            if (this.connection == null) {
                throw new RuntimeException("Unable to create connection to message broker.");
            }
            ctx.logInfo("Transport connection created successfully.");

            switch (outputFormat) {
                case XML:
                case SPECIFIC:
                    XSerializerFactory factory = context.getXSerializerFactory();
                    // Serializers
                    XSerializer xSerializer = factory.createSerializer("JmsEnqueueSerializer");

                    xSerializer.mapAttribute("SemanticType", "class");
                    this.serializer = xSerializer;
                    break;

                case JSON:
                    serializer = context.getJSONSerializerFactory().getDefaultSerializer().withPrettyPrint(true);
                    break;
            }

            ctx.logInfo("Service initialized.");

        } catch (Throwable error) {
            // if service fails the initialization then we need to rethrow the exception to get it passed to the user
            ctx.logError("Service initialization error: " + error.getMessage());
            throw new RuntimeException(error.getMessage());
        }
    }

    /**
     * @see Service
     */
    public void resume() {
    }

    /**
     * @see Service
     */
    public void start() {

        ctx.logInfo("Starting service...");

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ClassLoader systemClassLoaderChain = ctx.getPackageManifestManager().getManifestClassLoader();
        // connect() runs with the manifest class loader as context loader; the caller's loader is
        // put back after connect() returns or fails.
        Thread.currentThread().setContextClassLoader(systemClassLoaderChain);

        try {
            // Only connects; the session and producer are built later in onEvent, so enqueue
            // cannot send until a CONNECTED advisory arrives.
            connection.connect();
        } catch (TransportException error) {
            ctx.logError(error.getMessage());
            Thread.currentThread().setContextClassLoader(loader);
            // Wraps the TransportException unchecked so the caller sees the failed start.
            throw new RuntimeException(error);
        }

        // attempting to reset classloader
        Thread.currentThread().setContextClassLoader(loader);

        ctx.logInfo("Service started.");
    }

    /**
     * Handles every state: CONNECTED builds a new session, queue and producer and then clears the
     * service's suspect state; any other state sets it, with a message naming the new state.
     */
    public void onEvent(ConnectionStateChangeAdvisory e) {

        ctx.logInfo("Transport connection state changed: " + e.getState().toString());

        if (e.getState() == ConnectionState.CONNECTED) {

            try {

                // Runs on the provider's thread and only clears connected; the session and
                // producer are left for the next CONNECTED advisory to replace.
                connection.setExceptionListener(new ExceptionListener() {
                    public void onException(JMSException exception) {
                        connected = false;
                    }
                });

                // A fresh session on each CONNECTED advisory; enqueue always uses the latest one
                // through this field.
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                if (session == null) {
                    ctx.logError("Unable to create queue session.");
                }
                ctx.logInfo("Queue session created successfully.");

                targetQueue = session.createQueue(this.targetQueueName);
                if (targetQueue == null) {
                    ctx.logError("Unable to resolve target queue.");
                }
                ctx.logInfo("Target queue resolved successfully: " + targetQueue);

                this.msgSender = session.createProducer(this.targetQueue);
                ctx.logInfo("Target queue sender created successfully.");

                ctx.logInfo("Connection to the messaging broker opened.");
                connected = true;
                // Cleared only after the producer exists, so the service stops being suspect once
                // it can send.
                ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
            } catch (JMSException error) {
                // A JMS failure leaves the suspect state and connected unchanged and raises a
                // TransportException.
                raiseException(new TransportException(error));
            }
        } else {
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(),
                    "Transport connection state changed to " + e.getState().toString());
        }
    }

    /**
     * Builds one message per event according to outputFormat and sends it with the producer from
     * onEvent; an event that maps to no message is logged and dropped without raising an
     * exception.
     */
    public void enqueue(final ImmutableEventDatagram event) {

        try {

            ctx.logInfo("New data to enqueue.");

            Message message = null;

            switch (outputFormat) {
                case XML:
                case JSON:
                    message = session.createTextMessage();
                    String msgText = null;
                    // Only DataEvent and OpaqueEvent carry data to serialize; any other type
                    // leaves no message, so nothing is sent.
                    if (event instanceof DataEvent) {
                        // Only the event's data is serialized, not the event itself, unlike
                        // QueueWriter.push which serializes the whole DataEvent.
                        msgText = serializer.serialize(((DataEvent) event).getData());
                    } else if (event instanceof OpaqueEvent) {
                        msgText = serializer.serialize(((OpaqueEvent) event).getData());
                    } else {
                        ctx.logError("Unsupported event [" + event.getClass().getSimpleName() + "] received.");
                        message = null;
                        break;
                    }
                    ((TextMessage) message).setText(msgText);
                    break;
                case SPECIFIC:
                    // Checks run top to bottom and the first matching type decides the message
                    // kind; an event of none of these types leaves message null.
                    if (event instanceof MapEvent) {
                        message = session.createMapMessage();

                        // Entries go in the map body. A value the provider cannot carry (in JMS:
                        // primitive wrappers, String, byte[]) fails with a JMSException.
                        for (String key : ((MapEvent) event).getMapNames()) {
                            ((MapMessage) message).setObject(key,((MapEvent) event).getObject(key));
                        }
                    } else if (event instanceof TextEvent) {
                        message = session.createTextMessage();
                        ((TextMessage) message).setText(((TextEvent) event).getText());
                    } else if (event instanceof XMLEvent) {
                        message = session.createTextMessage();
                        ((TextMessage) message).setText(((XMLEvent) event).getXML());
                    } else if (event instanceof PayloadEvent) {
                        // ObjectMessage bodies must be Serializable, so the payload class is
                        // checked first; a PayloadEvent whose class is not Serializable gets no
                        // message and is logged below.
                        if (Serializable.class.isAssignableFrom(((PayloadEvent)event).getPayloadClass())) {
                            message = session.createObjectMessage();
                            if (event instanceof DataEvent) {
                                ((ObjectMessage) message).setObject((Serializable) ((DataEvent) event).getData());
                            } else if (event instanceof OpaqueEvent) {
                                ((ObjectMessage) message).setObject((Serializable) ((OpaqueEvent) event).getData());
                            }
                        }
                    } else if (event instanceof BytesEvent) {
                        // writeBytes copies the whole array into the message body.
                        message = session.createBytesMessage();
                        ((BytesMessage) message).writeBytes(((BytesEvent)event).getBytes());
                    }
                    break;
            }

            // A null message ends here with an error log; nothing is sent and no exception is
            // raised.
            if (message != null) {
                msgSender.send(message);

                ctx.logInfo("Message has been enqueued.");
            } else {
                ctx.logError("Unable to create message to be enqueued.");
            }
        } catch (JMSException error) {
            // JMS failures, including value type errors in the map branch, are raised as error
            // 6108; other failures are only logged.
            raiseException(new ServiceFrameworkException(6108, error));
        } catch (Exception error) {
            // Other exceptions, such as a NullPointerException when enqueue runs before any
            // CONNECTED advisory, are only logged and the event is dropped.
            ctx.logError("Unable to compose acknowledge message: " + error.getMessage());
        }
    }

    /**
     * @see Service
     */
    public void stop() {

        ctx.logInfo("Stopping service...");

        // Closes producer, session and connection in that order; the first exception, including a
        // NullPointerException when no producer was ever built, is logged and skips the remaining
        // closes.
        try {
            msgSender.close();
            session.close();
            connection.close();

        } catch (Exception error) {
            Trace.logError(this, "Unexpected error during service shutdown: " + error.getMessage());
        }

        ctx.logInfo("Service stopped.");
    }

    /**
     * Logs the first non-null of getMessage and getErrorMessage, or a fixed text, then hands the
     * event to the context; a dispatch failure is printed to standard output instead of thrown.
     */
    private void raiseException(IAbstractExceptionEvent exception) {

        try {

            ctx.logError((exception.getMessage() != null ? exception.getMessage() :
                    exception.getErrorMessage() != null ? exception.getErrorMessage() : "Exception with an empty message has been thrown."));

            ctx.raiseException(exception);

        } catch (Exception error) {
            System.out.println("Event dispatch error in raiseException(): " + exception.getMessage());
        }
    }

    public void suspend() {
    }

    public int getMinorBuild() {
        return Version.getBuild();
    }

    public int getMajorVersion() {
        return Version.getMajorVersion();
    }

    public int getMinorVersion() {
        return Version.getMinorVersion();
    }

    public void cancel() throws ServiceFrameworkException {
    }


    /**
     * Builds the prototype configuration: one async handler named "enqueue" that takes
     * event.inbound with string data and answers with event.outbound, plus the target queue,
     * transport factory and output format properties.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {

        RuntimeContext context = RuntimeContext.getInstance();

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(context, "prototype", "JmsEnqueue", false);
        sco.setServiceClassName(JmsEnqueueService.class.getName());
        sco.setServiceDescription("Enqueues a message to the specified JMS queue.");
        sco.setServiceDisplayName("JMS Enqueue Service");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // Prototypes are registered before events are created from these ids below.
        SDOUtils.addDataEventPrototype("event.inbound", "string");
        SDOUtils.addDataEventPrototype("event.outbound", "Void");

        EventHandler handler = new EventHandler(sco, "enqueue", "MessageEnqueueHandler");

        EventDatagram prototype = EventDatagramFactory.getInstance().createEvent("event.inbound");
        handler.bindRequestEvent(prototype);

        prototype = EventDatagramFactory.getInstance().createEvent("event.outbound");
        handler.bindResponseEvent(prototype);

        sco.addEventHandler(handler);

        ServiceConfigurationProperty prop = sco.createProperty(SCOProperties.TARGET_QUEUE_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Target Queue");
        prop.setDescription("Specifies target queue name.");
        prop.setValue("TargetQueue");
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.TRANSPORT_FACTORY, ServicePropertyType.TRANSPORT_FACTORY, null);
        prop.setLabel("Transport Connection Factory");
        prop.setDescription("Specifies JMS connection factory for connection establishment.");
        prop.setValue(new TransportFactoryPropertyValue("FactoryName","FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.OUTPUT_FORMAT, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Output Format");
        prop.setDescription("Specifies wheather event should be mapped to corresponding JMS message type or just serialized and posted as TextMessage.");
        // The range lists the three constants that doInit's valueOf accepts, and the default is
        // stored by name(), so "XML" parses back to OutputFormat.XML.
        prop.setRange(OutputFormat.SPECIFIC + "," + OutputFormat.XML + "," + OutputFormat.JSON);
        prop.setValue(OutputFormat.XML.name());
        sco.addProperty(prop);

        sco.addException("exception.mpi.Transport");
        return sco;
    }
}
