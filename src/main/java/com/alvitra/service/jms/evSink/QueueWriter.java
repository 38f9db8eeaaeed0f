/*
 * Serializes each pushed DataEvent into a text message on a source queue, while a background
 * thread drains an acknowledgement queue and logs what it picks up. init reads the queue names,
 * polling interval and transport factory from the service configuration and creates the
 * connection; start connects and launches the poller. The sessions, producer and consumer exist
 * only after onEvent sees a CONNECTED advisory. The volatile running and connected flags are
 * shared by the caller, the poller and the JMS exception listener, and decide whether the poller
 * sleeps, receives or exits.
 */
package com.alvitra.service.jms.evSink;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventDispatcher;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.jms.SCOProperties;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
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

public class QueueWriter implements Service, StateNotificationEventListener {


    /**
     * Private member variables
     */
    private volatile boolean running = true;
    /**
     * Milliseconds, used both as the poller's sleep while disconnected and as its receive timeout;
     * init replaces this initial value with the configured one. Zero would make the JMS receive
     * wait with no timeout.
     */
    private long pollingInterval = 5000L;   // 5sec

    /**
     * The poller thread; a new one is created on every start and joined in stop.
     */
    private Thread executor = null;
    private ConfigurationObject sco = null;

    /**
     * JMS Transport members
     */
    protected TransportConnection connection = null;
    protected Session session = null;
    /**
     * The poller's own session: a session serves one thread, and push() sends on session.
     */
    protected Session ackSession = null;
    /**
     * Consumer on ackQueue, built on ackSession; only the poller thread reads from it.
     */
    protected MessageConsumer ackReceiver = null;
    /**
     * Producer on sourceQueue, built on session; push sends through it.
     */
    protected MessageProducer msgSender = null;
    protected Queue sourceQueue = null;
    protected Queue ackQueue = null;
    private String sourceQueueName = null;
    private String ackQueueName = null;

    private TransportFactory transportFactory = null;
    EventDatagramFactory eventFactory = null;

    /**
     * Service members
     */
    private FabricEventDispatcher dispatcher = null;
    /**
     * Service context from init; logging and exception raising all go through it, so every other
     * method assumes init set it.
     */
    private ServiceContext ctx = null;
    /**
     * The runtime's default XML serializer, used by push to turn a whole DataEvent into text.
     */
    private XSerializer serializer = null;
    private String eventId = null;

    private int reconnectRetries = 0;
    private final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * Written by onEvent, by the poller's JMS error handling and by the connection's exception
     * listener on the provider's thread; volatile so the poller sees each change on its next loop.
     */
    private volatile boolean connected = false;
    private PackageManifestManager manifestManager = null;
    private ClassLoader loader = null;

    public QueueWriter() {
        super();
    }

    /**
     * @see Service
     */
    public void destroy() {
    }


    /**
     * Returns this package's Version string, for example "QueueWriter: Release 3.8 b4" from the
     * service name and build 4.
     */
    public String getVersion() {
        return Version.getVersionString();
    }


    /**
     * @see Service
     */
    public void init() {

        RuntimeContext runtimeCtx = RuntimeContext.getInstance();


        try {

            // Everything below depends on ctx; once it is set, a failure in any later step is
            // caught and logged, init still returns normally, and fields past the failing step
            // keep their initial values.
            ctx = runtimeCtx.lookupServiceContext(this);

            this.manifestManager = ctx.getPackageManifestManager();

            this.sco = ctx.getServiceConfiguration();
            this.eventFactory = EventDatagramFactory.getInstance();


            ctx.logInfo("Service initializing...");

            // Initialize service properties
            ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();
            this.sourceQueueName = props.getProperty(SCOProperties.SOURCE_QUEUE_NAME).toString();
            this.ackQueueName = props.getProperty(SCOProperties.ACK_QUEUE_NAME).toString();
            // parseLong takes the property's text as milliseconds; text that is not a whole number
            // throws NumberFormatException, which the generic catch logs, so pollingInterval stays
            // at 5000 and the later fields stay unset.
            this.pollingInterval = Long.parseLong(props.getProperty(SCOProperties.POLLING_INTERVAL).toString());
            this.eventId = props.getProperty(SCOProperties.EVENT_ID).toString();

            // Transports
            this.transportFactory = ctx.lookupTransportFactoryProperty(SCOProperties.TRANSPORT_FACTORY);
            ctx.logInfo("Transport factory created successfully.");

            // The connection is created but not connected here; start connects it, and registering
            // this object as listener routes its state changes to onEvent.
            this.connection = this.transportFactory.createConnection();
            this.connection.setStateNotificationEventListener(this);

            if (this.connection == null) {
                throw new RuntimeException("Unable to create connection to message broker.");
            }
            ctx.logInfo("Transport connection created successfully.");

            // Serializers
            this.serializer = RuntimeContext.getInstance().getXSerializerFactory().getDefaultSerializer();

        } catch (ServiceConfigurationException error) {
            ctx.logError("Service initialization error: " + error.getMessage());
        } catch (RuntimeContextException error) {
            ctx.logError("Service initialization error: " + error.getMessage());
        } catch (Exception error) {
            ctx.logError("Service initialization error: " + error.getMessage());
        }

        ctx.logInfo("Service initialized.");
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

        // Reset to true so a start after stop gives the new poller a live loop; stop sets it
        // false.
        running = true;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ClassLoader systemClassLoaderChain = RuntimeContext.getInstance().getPackageManifestManager().getManifestClassLoader();
        // connect() and the poller's creation run with the manifest class loader as context
        // loader; a new Thread inherits its creator's context loader, so the poller gets it too.
        Thread.currentThread().setContextClassLoader(systemClassLoaderChain);

        try {
            // Only connects; the sessions, producer and consumer are built later in onEvent on a
            // CONNECTED advisory, and until then connected stays false and the poller just sleeps.
            connection.connect();
            executor = createMainPollerThread();
            executor.start();
        } catch (TransportException error) {
            ctx.logError(error.getMessage());
            throw new RuntimeException(error);
        }

        ctx.logInfo("Service started.");
    }

    /**
     * Only CONNECTED is handled, and each such event rebuilds the sessions, producer and consumer.
     * Other states leave the existing objects and the connected flag as they are.
     */
    public void onEvent(ConnectionStateChangeAdvisory e) {

        ctx.logInfo("Transport connection state changed: " + e.getState().toString());

        switch (e.getState()) {

            case CONNECTED:

                try {

                    // The listener runs on the provider's thread and only clears connected; the
                    // poller then sleeps until a later CONNECTED advisory rebuilds everything.
                    connection.setExceptionListener(new ExceptionListener() {
                        public void onException(JMSException exception) {
                            connected = false;
                        }
                    });

                    // This session serves push and its producer; the poller gets ackSession below.
                    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    if (session == null) {
                        ctx.logError("Unable to create queue session.");
                    }
                    ctx.logInfo("Queue session created successfully.");

                    sourceQueue = session.createQueue(this.sourceQueueName);
                    if (sourceQueue == null) {
                        ctx.logError("Unable to resolve source queue.");
                    }
                    ctx.logInfo("Source queue resolved successfully: " + sourceQueue);

                    ackQueue = session.createQueue(this.ackQueueName);
                    if (ackQueue == null) {
                        ctx.logError("Unable to resolve acknowledge queue.");
                    }
                    ctx.logInfo("Acknowledge queue resolved successfully: " + ackQueue);

                    this.msgSender = session.createProducer(this.sourceQueue);
                    ctx.logInfo("Source queue receiver created successfully.");

                    ackSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    this.ackReceiver = ackSession.createConsumer(this.ackQueue);
                    ctx.logInfo("Ack queue sender created successfully.");

                    ctx.logInfo("Connection to the messaging broker opened.");

                    // Set last: the poller reads ackReceiver only when connected is true, and the
                    // volatile write makes every assignment above visible to it first.
                    connected = true;

                } catch (JMSException error) {
                    // A JMS failure part way through leaves connected as it was and raises a
                    // TransportException through raiseException.
                    raiseException(new TransportException(error));
                }


                break;
        }
    }


    /**
     * Builds, without starting, the thread that loops while running is true: it sleeps one
     * interval while disconnected, otherwise waits up to one interval for an ack message and logs
     * its id and, for text messages, its body at debug level. Ack messages are only logged, not
     * forwarded.
     */
    private Thread createMainPollerThread() {

        return new Thread(new Runnable() {

            public void run() {

                while (running) {

                    try {

                        // if disconnected we should sleep
                        if (!connected) {
                            // After the sleep the loop rechecks running, so a disconnected poller
                            // notices stop within one interval.
                            Thread.sleep(pollingInterval);
                            continue;
                        }

                        // checking the acknowledge queue for new acknowledge messages
                        Message msg = ackReceiver.receive(pollingInterval);

                        // JMS can return null message in case of timeout
                        if (msg != null) {

                            ctx.logInfo("Ack message ["
                                    + msg.getJMSMessageID()
                                    + "] has been picked up from the ack queue.");

                            if (msg instanceof TextMessage) {

                                TextMessage txt = (TextMessage) msg;

                                ctx.logDebug("The acknowledge message: \n" + txt.getText());
                            }
                        }

                    } catch (JMSException error) {
                        // Any JMS failure while receiving sends the loop to the sleeping path;
                        // only a new CONNECTED advisory in onEvent sets connected back to true.
                        connected = false;

                    } catch (Exception error) {
                        // Other exceptions are logged and the loop goes on without changing
                        // connected.
                        ctx.logError("RuntimeError: " + error.getClass().getName());
                        ctx.logError(error.getMessage());
                    }

                }
            }
        });
    }


    public void push(final DataEvent event) {

        try {

            ctx.logInfo("New data to enqueue.");

            // session and msgSender come from the latest CONNECTED advisory; before one arrives
            // they are null and the resulting NullPointerException is only logged by the generic
            // catch.
            TextMessage message = session.createTextMessage();

            // The whole DataEvent is serialized, not only its data.
            String msgText = serializer.serialize(event);

            message.setText(msgText);
            msgSender.send(message);

            ctx.logInfo("Message has been enqueued.");
            ctx.logDebug("Message content:\n" + msgText);

        } catch (JMSException error) {
            // JMS failures in creating or sending the message are raised as
            // ServiceFrameworkException code 6108; the event is not retried.
            raiseException(new ServiceFrameworkException(6108, error));
        } catch (Exception error) {
            ctx.logError("Unable to compose acknowledge message: " + error.getMessage());
        }
    }


    /**
     * @see Service
     */
    public void stop() {

        ctx.logInfo("Stopping service...");

        // Closes the poller, then consumer, producer, sessions and connection; the first exception
        // is logged and the remaining closes are skipped.
        try {

            // Stopping the poller thread
            running = false;
            if (executor != null && executor.isAlive()) {
                // join has no timeout; it returns once the poller next checks running, which
                // follows its current sleep or receive, each bounded by pollingInterval.
                executor.join();
            }

            // Closing JMS components
            ackReceiver.close();
            msgSender.close();
            session.close();
            ackSession.close();
            connection.close();

        } catch (Exception error) {
            Trace.logError(this, "Unexpected error during service shutdown: " + error.getMessage());
        }

        ctx.logInfo("Service stopped.");
    }


    /**
     * Utility functions
     */
    private void raiseException(IAbstractExceptionEvent exception) {

        try {

            // Logs the first non-null of getMessage and getErrorMessage, or a fixed text when both
            // are null, before handing the event to the context.
            ctx.logError((exception.getMessage() != null ? exception.getMessage() :
                    exception.getErrorMessage() != null ? exception.getErrorMessage() : "Exception with an empty message has been thrown."));

            ctx.raiseException(exception);

        } catch (Exception error) {
            // A failure while raising is printed to standard output, so no Exception from dispatch
            // reaches the caller.
            System.out.println("Event dispatch error in raiseException(): " + exception.getMessage());
        }
    }


    private void raiseEvent(EventDatagram event) {

        try {
            ctx.raiseEvent(event, 5000L);
            ctx.logDebug("[" + event.getEventId() + "] event fired.");
        } catch (Exception ex) {
            reportAndRethrowError(ex);
        }
    }


    private void reportAndRethrowError(Throwable error) {
        ctx.logError(error.getMessage());
        throw new RuntimeException(error);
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
     * Builds the prototype configuration: one async handler that takes "event.queue.push" (a DataEvent)
     * and pushes it to the source queue, plus the properties init() reads, with their defaults.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {

        RuntimeContext context = RuntimeContext.getInstance();

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(context, "prototype", "QueueWriter", false);
        sco.setServiceClassName(QueueWriter.class.getName());
        sco.setServiceDescription("Sends serialized events to a JMS queue and picks up their acknowledgements.");
        sco.setServiceDisplayName("JMS Queue Writer");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // Registers the DataEvent prototype, with data type object, under the id that the request
        // event below is created from.
        SDOUtils.addDataEventPrototype("event.queue.push", "object");

        // The name "push" matches the public push(DataEvent) method that sends to the source
        // queue.
        EventHandler handler = new EventHandler(sco, "push", "QueuePushHandler");
        handler.bindRequestEvent(EventDatagramFactory.getInstance().createEvent("event.queue.push"));
        sco.addEventHandler(handler);

        // The prototype default of 1000 ms differs from the field's 5000 ms, which applies only
        // when init stops before parsing this property.
        ServiceConfigurationProperty prop = sco.createProperty(SCOProperties.POLLING_INTERVAL, ServicePropertyType.NUMERIC, null);
        prop.setLabel("Polling Interval");
        prop.setDescription("Specifies ack queue polling interval.");
        prop.setValue(1000);
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.TRANSPORT_FACTORY, ServicePropertyType.TRANSPORT_FACTORY, null);
        prop.setLabel("Transport Connection Factory");
        prop.setDescription("Specifies JMS connection factory for connection establishment.");
        prop.setValue(new TransportFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.EVENT_ID, ServicePropertyType.STRING, null);
        prop.setLabel("Event Id");
        prop.setDescription("Specifies EventId of the events to be pushed.");
        prop.setValue("event.queue.push");
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.SOURCE_QUEUE_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Source Queue Name");
        prop.setDescription("Specifies name of the queue the events are sent to.");
        prop.setValue("");
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.ACK_QUEUE_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Acknowledge Queue Name");
        prop.setDescription("Specifies name of the queue for message receipt acknowledgement.");
        prop.setValue("");
        sco.addProperty(prop);

        sco.addException("exception.sef.ServiceFramework");
        return sco;
    }
}
