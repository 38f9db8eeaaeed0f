/*
 * Deploys the JMS services, the dequeue and enqueue services, QueueReader and QueueWriter, through
 * a ServiceHost against an embedded non-persistent ActiveMQ broker on a random loopback port.
 * Tests that stop a broker or need a clean connection count start brokers of their own. Transport
 * factories are properties files in a temporary repository, chosen by transport.factory. Messages
 * go in and out either through the services or through plain JMS sessions opened by jms, put and
 * take. Results are read from the host's raised datagrams, filtered by kind and event id, with a
 * five-second await. The send validator and the vendor connection factories are covered as well.
 */
package com.alvitra.service.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.lib.jms.AlviTraOracleConnectionFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.service.jms.evSink.QueueWriter;
import com.alvitra.service.jms.evSink.enqueue.JmsEnqueueService;
import com.alvitra.service.jms.evSource.QueueReader;
import com.alvitra.service.jms.evSource.dequeue.JmsDequeueService;
import com.alvitra.service.jms.validation.JmsSendMessageValidator;

/** The JMS services deployed through the host against an embedded ActiveMQ broker on loopback. */
class JmsServicesTest {

    @TempDir
    static Path repository;
    /**
     * Shared by all tests; url and port are read from its single connector once it has started.
     */
    static BrokerService broker;
    static String url;
    static int port;

    /**
     * A new host for each test instance, shut down after each test.
     */
    private ServiceHost host = new ServiceHost();

    @BeforeAll
    static void startBroker() throws Exception {
        // Every factory written below lands in this repository, where transport.factory looks
        // names up.
        System.setProperty("alvitra.repository", repository.toString());
        broker = broker("jms-test");
        // The connector was added with port 0, so the real connect string and port are known only
        // after start.
        url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        // Most tests use the amq factory, pointing at this broker.
        factory("amq", "brokerURL=" + url);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    @AfterEach
    void tearDown() {
        host.shutdown();
    }

    /**
     * No persistence or JMX, and a loopback connector on port 0, so several brokers can run side
     * by side without fixed ports.
     */
    static BrokerService broker(String name) throws Exception {
        BrokerService b = new BrokerService();
        b.setBrokerName(name);
        b.setPersistent(false);
        b.setUseJmx(false);
        b.addConnector("tcp://127.0.0.1:0");
        b.start();
        return b;
    }

    static void factory(String name, String... lines) throws Exception {
        Files.createDirectories(repository.resolve("factories"));
        // Each argument becomes one line of name.properties; Files.write overwrites an existing
        // file of that name.
        Files.write(repository.resolve("factories").resolve(name + ".properties"), List.of(lines));
    }

    private ServiceContextImpl deploy(Class<?> service, String... overrides) throws Exception {
        return host.deploy(ServiceHost.configure(service.getName(), overrides));
    }

    private ServiceContextImpl dequeue(String queue, String eventId, String format) throws Exception {
        // Polls every 100 ms, which keeps the awaits short.
        return deploy(JmsDequeueService.class, "transport.factory=amq", "source.queue.name=" + queue,
                "event.id=" + eventId, "inbound.format=" + format, "polling.interval=100");
    }

    /** Sends one event through a JmsEnqueueService of its own, then undeploys it; answers what that raised. */
    private static List<ServiceHost.Raised> enqueue(String queue, String format, ImmutableEventDatagram event) throws Exception {
        // A separate host, so the enqueue service's connection and raised datagrams stay apart
        // from the test's host and are closed when this returns.
        ServiceHost sender = new ServiceHost();
        try {
            ServiceContextImpl ctx = sender.deploy(ServiceHost.configure(JmsEnqueueService.class.getName(),
                    "transport.factory=amq", "target.queue.name=" + queue, "output.format=" + format));
            sender.send(ctx, "enqueue", event);
            // Read before the finally block shuts the sender down.
            return sender.getRaised();
        } finally {
            sender.shutdown();
        }
    }

    private List<ImmutableEventDatagram> raised(String kind, String eventId) {
        // Matches on both the kind and the event id; exceptions are found through
        // TransportException.EXCEPTION_ID.
        return host.getRaised().stream().filter(r -> r.kind.equals(kind) && eventId.equals(r.datagram.getEventId()))
                .map(r -> r.datagram).collect(Collectors.toList());
    }

    private ImmutableEventDatagram awaitRaised(String kind, String eventId) throws InterruptedException {
        await(() -> !raised(kind, eventId).isEmpty());
        // The first match in raise order.
        return raised(kind, eventId).get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Five-second deadline, checked before each 20 ms sleep; the assertion inside the loop
        // fails the test when it passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    interface SessionWork<T> { T run(Session session) throws Exception; }

    /**
     * Opens a new connection for each call and starts it so consumers receive. Work runs on a
     * non-transacted, auto-acknowledging session, and closing the connection in finally also
     * closes its session, producers and consumers.
     */
    static <T> T jms(SessionWork<T> work) throws Exception {
        Connection c = new ActiveMQConnectionFactory(url).createConnection();
        try {
            c.start();
            return work.run(c.createSession(false, Session.AUTO_ACKNOWLEDGE));
        } finally {
            c.close();
        }
    }

    static void put(String queue, SessionWork<Message> message) throws Exception {
        // The message is built on the same session that sends it, as JMS messages come from a
        // session.
        jms(s -> { s.createProducer(s.createQueue(queue)).send(message.run(s)); return null; });
    }

    static Message take(String queue) throws Exception {
        // Waits up to five seconds; receive answers null if nothing arrives.
        return jms(s -> { MessageConsumer c = s.createConsumer(s.createQueue(queue)); return c.receive(5000); });
    }

    static String serialize(Object o) throws Exception {
        // The runtime's XSerializer, also used below to read acknowledgements and pushed messages
        // back.
        return RuntimeContext.getInstance().getXSerializer().serialize(o);
    }

    @Test
    void dequeueRaisesTextObjectBytesAndMapMessagesAsTheirEvents() throws Exception {
        // Registers event prototypes under the ids the dequeue services below are given.
        SDOUtils.addEventPrototype("TextEvent", "ev.text");
        SDOUtils.addDataEventPrototype("ev.object", "object");
        SDOUtils.addEventPrototype("BytesEvent", "ev.bytes");
        SDOUtils.addEventPrototype("MapEvent", "ev.map");
        TextEvent text = new TextEvent();
        text.setText("hello");
        // Messages are queued before any dequeue service exists; the broker keeps them until a
        // consumer takes them.
        enqueue("D.text", "SPECIFIC", text);
        DataEvent object = new DataEvent();
        object.setData("an object");
        enqueue("D.object", "SPECIFIC", object);
        BytesEvent bytes = new BytesEvent();
        bytes.setBytes(new byte[] { 1, 2, 3 });
        enqueue("D.bytes", "SPECIFIC", bytes);
        put("D.map", s -> { MapMessage m = s.createMapMessage(); m.setString("k", "v"); m.setInt("n", 7); return m; });
        // A plain Message with no body type goes to D.text after the text message; it should raise
        // JMS-235 as a warning, not an event.
        put("D.text", s -> s.createMessage());

        dequeue("D.text", "ev.text", "SPECIFIC");
        dequeue("D.object", "ev.object", "SPECIFIC");
        dequeue("D.bytes", "ev.bytes", "SPECIFIC");
        dequeue("D.map", "ev.map", "SPECIFIC");

        assertEquals("hello", ((TextEvent) awaitRaised("event", "ev.text")).getText());
        assertEquals("an object", ((DataEvent) awaitRaised("event", "ev.object")).getData());
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((BytesEvent) awaitRaised("event", "ev.bytes")).getBytes());
        MapEvent map = (MapEvent) awaitRaised("event", "ev.map");
        assertEquals("v", map.getObject("k"));
        assertEquals(7, map.getObject("n"));
        // a message of no supported type
        TransportException unsupported = (TransportException) awaitRaised("exception", TransportException.EXCEPTION_ID);
        assertEquals("JMS-235", unsupported.getErrorCodeAsString());
        assertEquals(Severity.WARNING, unsupported.getSeverity());
    }

    @Test
    void enqueueSerializesDataAsXmlAndRefusesAMapValueJmsCannotCarry() throws Exception {
        DataEvent order = new DataEvent();
        // An ArrayList of a String and a Long; the XML round trip must keep 3L a Long for the
        // equals to hold.
        order.setData(new ArrayList<>(List.of("pen", 3L)));
        enqueue("E.xml", "XML", order);
        dequeue("E.xml", "event.message", "XML");
        assertEquals(List.of("pen", 3L), ((DataEvent) awaitRaised("event", "event.message")).getData());

        MapEvent map = new MapEvent();
        map.setObject("qty", 3);
        // JMS MapMessage values can only be primitive wrappers, String or byte[], so a Date cannot
        // be carried.
        map.setObject("when", new java.util.Date());
        // The error is raised on the sender's own host and returned by enqueue.
        ServiceFrameworkException error = (ServiceFrameworkException) enqueue("E.map", "SPECIFIC", map).stream()
                .filter(r -> r.kind.equals("exception")).findFirst().orElseThrow().datagram;
        assertEquals(6108, error.getErrorCode());
    }

    @Test
    void enqueuedMapEventRoundTripsThroughDequeue() throws Exception {
        SDOUtils.addEventPrototype("MapEvent", "ev.order");
        MapEvent order = new MapEvent();
        order.setObject("sku", "P-77");
        order.setObject("qty", 5);
        enqueue("M.order", "SPECIFIC", order);
        dequeue("M.order", "ev.order", "SPECIFIC");
        MapEvent map = (MapEvent) awaitRaised("event", "ev.order");
        assertEquals("P-77", map.getObject("sku"));
        // The int stays an Integer through the MapMessage.
        assertEquals(5, map.getObject("qty"));
    }

    @Test
    void queueReaderRaisesAndAcknowledgesAndQueueWriterPushesAndPicksUpAcks() throws Exception {
        // The reader takes from R.in and acknowledges to R.ack.
        deploy(QueueReader.class, "transport.factory=amq", "source.queue.name=R.in", "ack.queue.name=R.ack",
                "polling.interval=100");
        XMLEvent event = new XMLEvent();
        event.setEventId("event.order.xml");
        event.setXML("<order id=\"1\"/>");
        event.setCorrelationId("c-1");
        // The body is the serialized XMLEvent as text.
        put("R.in", s -> s.createTextMessage(serialize(event)));
        // published on the configured event.id, not on the id the event arrived with
        assertEquals("<order id=\"1\"/>", ((XMLEvent) awaitRaised("event", "event.message")).getXML());
        // The acknowledgement is itself serialized; it carries the correlation id and the original
        // event as its data.
        AcknowledgementEvent ack = (AcknowledgementEvent) RuntimeContext.getInstance().getXSerializer()
                .deserialize(((TextMessage) take("R.ack")).getText());
        assertEquals("c-1", ack.getCorrelationId());
        assertEquals("<order id=\"1\"/>", ((XMLEvent) ack.getData()).getXML());

        // An empty BytesMessage gives JMS-235, like the dequeue service's unsupported message.
        put("R.in", s -> s.createBytesMessage());
        assertEquals("JMS-235", ((TransportException) awaitRaised("exception", TransportException.EXCEPTION_ID)).getErrorCodeAsString());

        // the writer sends to the queue the reader's peers read and watches the reader's ack queue
        ServiceContextImpl writer = deploy(QueueWriter.class, "transport.factory=amq", "source.queue.name=W.out",
                "ack.queue.name=R.ack", "polling.interval=100");
        DataEvent data = new DataEvent();
        data.setData("to the queue");
        host.send(writer, "push", data);
        DataEvent sent = (DataEvent) RuntimeContext.getInstance().getXSerializer().deserialize(((TextMessage) take("W.out")).getText());
        assertEquals("to the queue", sent.getData());
        put("R.in", s -> s.createTextMessage(serialize(event)));
        // take removed the first ack from R.ack. The second ack, for the repeated message, must be
        // consumed by the writer, bringing dequeues to 2.
        await(() -> dequeues("R.ack") == 2);
    }

    private static long dequeues(String queue) {
        try {
            // The broker's count of messages consumed from the queue, kept by the broker itself.
            return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getDequeues().getCount();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aStopBeforeTheConsumerExistsStillClosesTheConnection() throws Exception {
        BrokerService own = broker("jms-stop");
        try {
            factory("stop", "brokerURL=" + own.getTransportConnectors().get(0).getPublishableConnectString());
            // no ack queue for the reader, no source queue for the dequeuer: neither makes its consumer
            deploy(QueueReader.class, "transport.factory=stop", "source.queue.name=Q", "polling.interval=100");
            deploy(JmsDequeueService.class, "transport.factory=stop", "polling.interval=100");
            // Each service holds one connection, so two appear once both are up, even though
            // neither has made its consumer.
            await(() -> own.getTransportConnectors().get(0).getConnections().size() == 2);
            host.shutdown();
            // After shutdown every connection must be gone.
            await(() -> own.getTransportConnectors().get(0).getConnections().isEmpty());
        } finally {
            own.stop();
        }
    }

    @Test
    void validatorPingsARunningBrokerAndFailsOnAStoppedOne() throws Exception {
        BrokerService own = broker("jms-validator");
        try {
            factory("own", "brokerURL=" + own.getTransportConnectors().get(0).getPublishableConnectString());
            ServiceContextImpl ctx = deploy(JmsDequeueService.class, "transport.factory=own", "source.queue.name=V",
                    "polling.interval=100");
            // The connection name from the first advisory lets the validator attach to the
            // service's connection.
            String connection = ((ConnectionStateChangeAdvisory) awaitRaised("advisory", ConnectionStateChangeAdvisory.EVENT_ID))
                    .getConnectionName();
            JmsSendMessageValidator validator = new JmsSendMessageValidator();
            validator.init(ctx.lookupTransportFactoryProperty("transport.factory"), connection);
            // Succeeds while the broker is running.
            validator.ping();

            TransportException unknown = assertThrows(TransportException.class,
                    () -> new JmsSendMessageValidator().init(ctx.lookupTransportFactoryProperty("transport.factory"), "nope"));
            // A connection name that is not known fails in init with 1000.
            assertEquals(1000, unknown.getErrorCode());

            own.stop();
            // Waiting for the broker to stop fully makes sure the ping below meets a stopped
            // broker.
            own.waitUntilStopped();
            assertThrows(TransportException.class, validator::ping);
            // the service hears of the loss from its connection and turns suspect
            await(() -> raised("advisory", ConnectionStateChangeAdvisory.EVENT_ID).stream()
                    .anyMatch(a -> ((ConnectionStateChangeAdvisory) a).getState() == ConnectionState.CLOSED));
            assertNotNull(ctx.getSuspectReason());
        } finally {
            own.stop();
        }
    }

    @Test
    void vendorFactoriesConnectThroughTheirStandIns() throws Exception {
        // Both vendor factories point at the shared broker's host and port; the sonic one also
        // sets the tcp protocol.
        factory("sonic", "connection.factory=com.alvitra.lib.jms.AlviTraSonicConnectionFactory",
                "hostname=127.0.0.1", "port=" + port, "brokerProtocol=tcp");
        factory("oracle", "connection.factory=com.alvitra.lib.jms.AlviTraOracleConnectionFactory",
                "hostname=127.0.0.1", "port=" + port);
        DataEvent event = new DataEvent();
        event.setData("via sonic");
        // Sent through the sonic factory and read from F through the oracle factory, so the
        // message crosses both over the same broker.
        ServiceContextImpl sonic = deploy(JmsEnqueueService.class, "transport.factory=sonic", "target.queue.name=F");
        host.send(sonic, "enqueue", event);
        deploy(JmsDequeueService.class, "transport.factory=oracle", "source.queue.name=F", "polling.interval=100");
        assertEquals("via sonic", ((DataEvent) awaitRaised("event", "event.message")).getData());

        // a broker host that does not resolve is named in the error
        factory("oracle-unknown", "connection.factory=com.alvitra.lib.jms.AlviTraOracleConnectionFactory",
                "hostname=broker.invalid", "port=" + port);
        deploy(JmsDequeueService.class, "transport.factory=oracle-unknown", "source.queue.name=F", "polling.interval=100");
        TransportException unresolved = (TransportException) awaitRaised("exception", TransportException.EXCEPTION_ID);
        // The message must name the hostname that failed to resolve.
        assertTrue(unresolved.getMessage().contains("hostname"), unresolved.getMessage());

        // without OC4J's class on the context class loader
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // A loader with no class path whose parent is the platform loader, so application classes
        // cannot be found through it.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader()));
        try {
            // Construction still succeeds; the failure comes only when a connection is made.
            AlviTraOracleConnectionFactory unloaded = new AlviTraOracleConnectionFactory();
            assertEquals("Transport factory class is not loaded.",
                    assertThrows(JMSException.class, unloaded::createConnection).getMessage());
        } finally {
            // Restored so later tests run with the usual loader.
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    @Test
    void aNormalStopRaisesNoException() throws Exception {
        // A one-second poll makes it likely that shutdown comes while the worker is blocked in
        // receive.
        deploy(JmsDequeueService.class, "transport.factory=amq", "source.queue.name=S", "polling.interval=1000");
        awaitRaised("advisory", ConnectionStateChangeAdvisory.EVENT_ID);
        Thread.sleep(300); // the worker waits in receive
        host.shutdown();
        // Ending that blocked receive during shutdown must not be raised as a TransportException.
        assertEquals(List.of(), raised("exception", TransportException.EXCEPTION_ID));
    }

    @Test
    void anUnreachableBrokerIsRaisedAsTransportException() throws Exception {
        int closed;
        // Same trick as the down factory: a port that was free and is now closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        factory("dead", "brokerURL=tcp://127.0.0.1:" + closed);
        deploy(JmsDequeueService.class, "transport.factory=dead", "source.queue.name=X", "polling.interval=100");
        TransportException error = (TransportException) awaitRaised("exception", TransportException.EXCEPTION_ID);
        // The connection name starts with the factory name and a dash.
        assertTrue(error.getConnectionName().startsWith("dead-"), error.getConnectionName());
        assertTrue(error.getMessage().contains("Connection refused"), error.getMessage());
    }
}
