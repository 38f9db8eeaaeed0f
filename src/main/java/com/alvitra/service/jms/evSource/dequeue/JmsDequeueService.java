/*
 * Pulls messages from one JMS queue and republishes each as a platform event whose id comes from
 * configuration. doInit reads the properties, creates the transport connection and picks a
 * serializer, and start connects it. The connection then calls onEvent with state advisories, and
 * on CONNECTED the session, queue and consumer are built and the shared volatile flag is set. The
 * daemon's repeated doRepeatableServiceLogic polls that consumer, copies text, map, object or
 * bytes bodies into the event according to its subtype and the inbound format, and sleeps while
 * disconnected. stop closes everything, and generateSco declares the properties, event and
 * exception.
 */
package com.alvitra.service.jms.evSource.dequeue;

import java.util.Enumeration;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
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
import com.alvitra.sef.FabricRuntimeException;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.file.evSink.OutputFormat;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.transports.ExceptionEventListener;
import com.alvitra.service.osf.transports.StateNotificationEventListener;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportFactory;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Dequeues JMS messages from a source queue via specified Transport
 * Connection and publishes them as events.
 * 
 */
public class JmsDequeueService extends AbstractDaemonService implements StateNotificationEventListener , ExceptionEventListener {
	/**
	 * Written by the state callback, the JMS exception listener and the polling loop's
	 * JMSException handler, and read by the polling loop, hence volatile; it is true only after a
	 * consumer has been created.
	 */
	private volatile boolean connected = false; 
	/**
	 * Milliseconds, replaced by the configured value in doInit; it serves as the receive timeout,
	 * the sleep while disconnected and the passive iteration interval.
	 */
	private long pollingInterval = 5000; 
	private TransportFactory transportFactory = null; 

	/**
	 * The connection is created in doInit; the session, queue and consumer below are rebuilt by
	 * onEvent each time a CONNECTED advisory arrives.
	 */
	protected TransportConnection connection = null; 
	protected javax.jms.Session session = null; 
	protected javax.jms.MessageConsumer msgReceiver = null; 
	protected Queue sourceQueue = null;
	private String sourceQueueName = null;
	/**
	 * XML and JSON parse text bodies with the serializer; SPECIFIC stores the raw text.
	 */
	private OutputFormat inboundFormat = OutputFormat.SPECIFIC;
	
	EventDatagramFactory eventFactory = null;
	/**
	 * Assigned for all three formats, since XML and SPECIFIC share one case, but the polling loop
	 * only uses it for XML and JSON.
	 */
	private TextSerializer serializer = null;
	/**
	 * Passed to the event factory for every received message, so the prototype registered under
	 * this id decides which event subtype the loop fills.
	 */
	private String eventId = null;

	@Override
	public void doInit()  {
		// Any failure here, including an unknown enum name rejected by valueOf, is logged and
		// rethrown as a FabricRuntimeException carrying only the original message.
		try {
			super.doInit();
			
			eventFactory = EventDatagramFactory.getInstance();
			ctx.logInfo("Service initializing...");
			
			// resolve service properties:
			sourceQueueName = ctx.lookupStringProperty(SCOProperties.SOURCE_QUEUE_NAME);
			ctx.logDebug("Source Queue Name: " + sourceQueueName);
			
			inboundFormat = OutputFormat.valueOf(ctx.lookupEnumProperty(SCOProperties.INBOUND_FORMAT));
			ctx.logDebug("Inbound Format: " + inboundFormat);
			
			pollingInterval = ctx.lookupNumericProperty(SCOProperties.POLLING_INTERVAL);
			ctx.logDebug("Polling interval: " + pollingInterval);
			
			eventId = ctx.lookupStringProperty(SCOProperties.EVENT_ID);
			ctx.logDebug("Outbound EventId: " + eventId);

			transportFactory = ctx.lookupTransportFactoryProperty(SCOProperties.TRANSPORT_FACTORY);
			ctx.logInfo("Transport factory created successfully.");
			// The connection is only created here; connect happens in start, and registering this
			// object as both listeners routes state changes and transport exceptions to the two
			// onEvent overloads.
			connection = transportFactory.createConnection();
			connection.setStateNotificationEventListener(this);
			connection.setExceptionEventListener(this);
			if(ctx.getLogger() != null) {
				connection.setServiceLogger(ctx.getLogger());
			}
			if(connection == null) {
				throw new RuntimeException("Unable to create connection to message broker.");
			}
			ctx.logInfo("Transport connection created successfully.");
			
			// configure Serializer
			switch (inboundFormat) {
			// XML and SPECIFIC share an XSerializer named "JmsDequeueSerializer" with the
			// "SemanticType" attribute mapped to "class".
			case XML:
			case SPECIFIC:
				XSerializerFactory factory = context.getXSerializerFactory();
				XSerializer xSerializer = factory.createSerializer("JmsDequeueSerializer");
				xSerializer.mapAttribute("SemanticType", "class");
				serializer = xSerializer;
				break;
				
			// The JSON serializer is the factory default with pretty printing turned on; control
			// then runs into the default case, which only breaks.
			case JSON:
				serializer = context.getJSONSerializerFactory().getDefaultSerializer().withPrettyPrint(true);
				
			default:
				break;
			}
			
			ctx.logInfo("Service initialized.");
		} catch(Throwable error) {
			Trace.logException(this, error, true);
			throw new FabricRuntimeException(error.getMessage());
		}
	}	

	@Override
	public void start() throws ServiceFrameworkException {
		ctx.logInfo("Starting service...");

		// start the connection
		ClassLoader loader = Thread.currentThread().getContextClassLoader(); 
		// The context class loader is swapped for the package manifest loader during connect and
		// then restored; a TransportException goes through raiseException, which swallows its own
		// failures, so the restoring line still runs.
		ClassLoader systemClassLoaderChain = ctx.getPackageManifestManager().getManifestClassLoader(); 
		Thread.currentThread().setContextClassLoader(systemClassLoaderChain); 
		try {
			connection.connect();
		} catch(TransportException error) {
			ctx.logError(error.getMessage());
			raiseException(error);
		} 
		Thread.currentThread().setContextClassLoader(loader);  

		// call superclass
		super.start();
		ctx.logInfo("Service started.");
	}	

	/**
	 * Called by the connection on every state change; the advisory is re-tagged with this
	 * service's type and name and forwarded, and a forwarding failure is ignored so session setup
	 * still proceeds.
	 */
	public void onEvent(ConnectionStateChangeAdvisory advisory) {

		ctx.logInfo("Transport connection state changed: " + advisory.getState().toString());
		try {
			advisory.setComponentName(ctx.getType() + "." + ctx.getName());
			ctx.raiseAdvisory(advisory);
		} catch(Exception ex) {
		}

		if(advisory.getState() == ConnectionState.CONNECTED) {			
			// The non-transacted AUTO_ACKNOWLEDGE session means a synchronously received message
			// is acknowledged when receive returns, before the loop tries to publish it.
			try {

				// Clearing the flag makes the polling loop stop calling the consumer and sleep
				// until a later CONNECTED advisory rebuilds the session and consumer.
				connection.setExceptionListener(new ExceptionListener() {
					public void onException(JMSException exception) {
						connected = false;	
					}
				});

				// create session
				session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
				if(session == null) {
					ctx.logError("Unable to create queue session.");
				}
				ctx.logInfo("Queue session created successfully.");

				// resolve Source Queue
				sourceQueue = session.createQueue(sourceQueueName);
				if(sourceQueue == null) {
					ctx.logError("Unable to resolve source queue.");
				}
				ctx.logInfo("Source queue resolved successfully: " + sourceQueue);
				// The consumer has no message selector, so it receives every message on the queue.
				msgReceiver = session.createConsumer(sourceQueue);
				ctx.logInfo("Source queue receiver created successfully.");
				
				ctx.logInfo("Connection to the messaging broker opened.");
				
				// Set only after the consumer exists, so the loop never receives from a consumer
				// this method has not created.
				connected = true;
				ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
			} catch (javax.jms.JMSException error) {
				Trace.logException(this, error, true);
				ctx.logError(error.getMessage());
			}
			catch (Throwable error) {
				Trace.logException(this, error, true);
			}
		} else {
			// Any state other than CONNECTED marks the service suspect without touching the
			// connected flag.
			ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(),
					"Transport connection state changed to " + advisory.getState().toString());
		}
	}

	/**
	 * Runs one iteration per call from the daemon base class; receive blocks for at most
	 * pollingInterval, for example 1000 ms with the generated default, and returns null on
	 * timeout.
	 */
	@Override
	protected void doRepeatableServiceLogic() {

		try {
			// nothing to do if not connected
			if(!connected) {
				Thread.sleep(pollingInterval);
			} else {
				// read the next message from the queue
				javax.jms.Message msg = msgReceiver.receive(pollingInterval);
				if(msg != null ) {
					ctx.logDebug("JMS Message [" + msg.getJMSMessageID() + "] received.");
					// A new event is made per message, and the instanceof checks below pick which
					// setter fills it based on the concrete type the factory returns.
					ImmutableEventDatagram event = EventDatagramFactory.getInstance().createEvent(eventId);

					// publish
					if(msg instanceof TextMessage) {
						javax.jms.TextMessage txt = (javax.jms.TextMessage)msg;
						Trace.logDebug(JmsDequeueService.class,
								"\n\nJMS Text Message\n----------------\n" + txt.getText() + "\n----------------\n");
						
						// The DataEvent and OpaqueEvent checks are separate ifs, so an event of
						// both types gets its data set by each, while the XMLEvent and TextEvent
						// branches are reached only for non-opaque events.
						if(event instanceof DataEvent) {
							switch (inboundFormat) {
							case XML:
							case JSON:
								Object data = serializer.deserialize(txt.getText());
								((DataEvent)event).setData(data);
								break;
								
							case SPECIFIC:
								((DataEvent)event).setData(txt.getText());
								break;
								
								default:
									break;
								
							}
						} 
						if(event instanceof OpaqueEvent) {
							switch (inboundFormat) {
							case XML:
							case JSON:
								Object data = serializer.deserialize(txt.getText());
								((OpaqueEvent)event).setData(data);
								break;
								
							case SPECIFIC:
								((OpaqueEvent)event).setData(txt.getText());
								break;
								
								default:
									break;
								
							}
							
						} else if(event instanceof XMLEvent) {
							((XMLEvent)event).setXML(txt.getText());
						} else if(event instanceof TextEvent) {
							((TextEvent)event).setText(txt.getText());
						}
						
						// Raised whether or not any branch matched, so an event of another subtype
						// is published without the text body.
						raiseEvent((EventDatagram)event);
					} else if(msg instanceof MapMessage) {
						// Each map entry is copied under its own name using the boxed value from
						// getObject.
						if(event instanceof MapEvent) {
							Enumeration<?> names = ((MapMessage)msg).getMapNames();
							while (names.hasMoreElements()) {
								String key = (String)names.nextElement();
								((MapEvent)event).setObject(key, 
										((MapMessage)msg).getObject(key));
							}		
						}
						raiseEvent((EventDatagram)event);
					} else if(msg instanceof ObjectMessage) {
						// The object body is copied only into a DataEvent; other subtypes are
						// published empty.
						if(event instanceof DataEvent) {
							((DataEvent)event).setData(((ObjectMessage)msg).getObject());
						}		
						raiseEvent((EventDatagram)event);
					} else if(msg instanceof BytesMessage) {
						// A 4 MiB buffer is allocated for each bytes message, even when the event
						// is not a BytesEvent.
						int BUFFER_LENGTH = 4 * 1024 * 1024;	
						byte[] BUFFER = new byte[BUFFER_LENGTH];
							
						if(event instanceof BytesEvent) {
							int read = 0;
							long total = 0;
	
							// Copies the body in chunks until the running total reaches
							// getBodyLength: a 10 MiB body is read as 4 MiB, 4 MiB and 2 MiB, each
							// written with offset 0 and the count returned by readBytes.
							while (total < ((BytesMessage)msg).getBodyLength()) {
								read = ((BytesMessage)msg).readBytes(BUFFER, BUFFER_LENGTH);
								((BytesEvent)event).writeBytes(BUFFER, 0, read);
								total += read;
							}
							
							BUFFER = null;
						}
						raiseEvent((EventDatagram)event);
					} else {
						// No event is published for other message types; a warning
						// TransportException coded "JMS-235" is raised instead.
						Trace.logDebug(JmsDequeueService.class, "Unsupported JMS Message Type '" + msg.getClass().getName() + "' received.");
						TransportException ex = new TransportException("JMS-235", "Unsupported JMS Message Type '" + msg.getClass().getName() + "' received.");
						ex.setConnectionName(connection.getName());
						ex.setSeverity(Severity.WARNING);
						ex.setComponentName(ctx.getType() + "." + ctx.getName());
						raiseException(ex);
					}
				} else {
					Trace.logDebug(JmsDequeueService.class, "No message is available on the queue.");
				}
			}
		} catch(javax.jms.JMSException error) {
			// check whether the connection is still alive
			connection.forceStateCheck();
			// After forceStateCheck re-checks the connection, the error is raised as SEVERE, and
			// clearing the flag makes later iterations sleep until a CONNECTED advisory recreates
			// the consumer.
			TransportException ex = new TransportException(error);
			ex.setConnectionName(connection.getName());
			ex.setSeverity(Severity.SEVERE);
			ex.setComponentName(ctx.getType() + "." + ctx.getName());
			raiseException(ex);
			connected = false;
			 
		} catch(XSerializerException error) {
			// A deserialization failure is only logged; the message is not published and the
			// connection stays in use.
			ctx.logError("XML Serialization error: " + error.getMessage());
		} catch(Throwable error) {
			// Other failures, including the RuntimeException from raiseEvent, are logged and the
			// next iteration proceeds normally.
			ctx.logError("Runtime Error: " + error.getClass().getName());
			ctx.logError(error.getMessage());
		}
	}

	@Override
	public void stop() throws ServiceFrameworkException {
		// The superclass is stopped first, then the consumer, session and connection are closed in
		// that order; the first exception is logged and skips the remaining closes.
		ctx.logInfo("Stopping service...");

		// call superclass
		super.stop();
		try {
			if(msgReceiver != null) {
				msgReceiver.close();
			}
			if(session != null) {
				session.close();
			}
			connection.disconnect();
		} catch(Exception error) {
			Trace.logError(this, "Unexpected error during service shutdown: " + error.getMessage());
		}
		ctx.logInfo("Service stopped.");
	}

	/**
	 * Logs the message, or a fixed text when it is null, and forwards the exception; a dispatch
	 * failure goes to standard output instead of propagating, so callers such as start carry on.
	 */
	private void raiseException(IAbstractExceptionEvent exception) {
		try {
			ctx.logError(exception.getMessage() != null ? exception.getMessage() : "Raise Exception with null message.");
			ctx.raiseException(exception);
		} catch (Exception error) {
			System.out.println("Event dispatch error in raiseException(): " + exception.getMessage());
		}
	}
	
	/**
	 * Clears the reply-to before publishing with 0 as the second argument, and turns any dispatch
	 * failure into a RuntimeException via reportAndRethrowError.
	 */
	private void raiseEvent(EventDatagram event) {
		try {
			ctx.logDebug("Raise event [" + event.getEventId() + "].");
			event.resetReplyTo();
			ctx.raiseEvent(event, 0);
		}
		catch(Exception ex) {
			reportAndRethrowError(ex);
		}
	}
	
	private void reportAndRethrowError(Throwable error) {
		ctx.logError(error.getMessage());
		throw new RuntimeException(error);
	}
	
	@Override
	protected long getPassiveIterationInterval() {
		// The passive interval equals the polling interval.
		return pollingInterval;
	}

	/**
	 * Returns the minor build number component of the version of this service. When
	 * combined with getMajorVersion and getMinorVersion, this information defines the current
	 * version of the service. The format is as follows:
	 * 
	 * <pre>
	 *    &lt;major version&gt;.&lt;minor version&gt; Build &lt;build number&gt;
	 * </pre>
	 * 
	 * @return the minor build number component of this service's version.
	 */
	@Override
	public int getMinorBuild() {
		return Version.getBuild();
	}

	/**
	 * Returns the major version number component of the version of this service. When
	 * combined with getMinorVersion and getMinorBuild information, this information defines the
	 * version of the service. The format is as follows:
	 * 
	 * <pre>
	 *    &lt;major version&gt;.&lt;minor version&gt; Build &lt;build number&gt;
	 * </pre>
	 * 
	 * @return the major version number component of this service's version.
	 */
	@Override
	public int getMajorVersion() {
		return Version.getMajorVersion();
	}

	/**
	 * Returns the minor version number component of the version of this service. When
	 * combined with getMajorVersion and getMinorBuild information, this information defines the
	 * version of the service. The format is as follows:
	 * 
	 * <pre>
	 *     &lt;major version&gt;.&lt;minor version&gt; Build &lt;build number&gt;
	 * </pre>
	 * 
	 * @return the minor version number component of this service's version.
	 */
	@Override
	public int getMinorVersion() {
		return Version.getMinorVersion();
	}

	/**
	 * Returns the version of this service.
	 * 
	 * @return the version of this service.
	 */
	@Override
	public String getVersion() {
		return Version.getVersionString();
	}

	/* Handles transport exceptions by logging them. */
	public void onEvent(TransportException exception) {
		printTransportException(exception);
	}

	private void printTransportException(TransportException event) {
		// Builds one multi-line log entry holding connection name, severity, error code and
		// message.
		ctx.logError("TransportException: Connection: " + event.getConnectionName() + "\nSeverity: " + 
				event.getSeverity() + "\nError Code: " + event.getErrorCodeAsString() + "\nMessaage: " + 
				event.getMessage());
	}

	/**
	 * Generates JMS Dequeue SCO with its properties, events and exceptions.
	 * @return JMS Dequeue SCO.
	 * @throws Exception
	 */
	public static ServiceConfigurationObject generateSco() throws Exception {
		// create SCO object
		RuntimeContext.getInstance();
		// Builds a prototype configuration named "JmsDequeue" whose defaults are a 1000 ms polling
		// interval, placeholder factory names, event id "event.message", an empty queue name and
		// XML inbound format chosen from SPECIFIC, XML and JSON.
		ServiceConfigurationObject sco =
				ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
						"prototype", "JmsDequeue", false);
		// generate configuration of this service
		sco.setServiceClassName(JmsDequeueService.class.getName());
		sco.setServiceDescription("Polls configured JMS server and publishes retrieved messages on specified EventId.");
		sco.setServiceDisplayName("JMS Dequeue Service");
		sco.setInvokeMode(InvokeMode.ASYNC);
		
		// generate configuration properties
		ServiceConfigurationProperty prop = sco.createProperty(SCOProperties.POLLING_INTERVAL, 
				ServicePropertyType.NUMERIC, null);
		prop.setLabel("Polling Interval");
		prop.setDescription("Specifies queue polling interval.");
		prop.setValue(1000);
		sco.addProperty(prop);

		prop = sco.createProperty(SCOProperties.TRANSPORT_FACTORY, 
				ServicePropertyType.TRANSPORT_FACTORY, null);
		prop.setLabel("Transport Connection Factory");
		prop.setDescription("Specifies JMS connection factory for connection establishment.");
		prop.setValue(new TransportFactoryPropertyValue("FactoryName", "FactoryType"));
		sco.addProperty(prop);
		
		prop = sco.createProperty(SCOProperties.EVENT_ID, 
				ServicePropertyType.STRING, null);
		prop.setLabel("Publish Event Id");
		prop.setDescription("Specifies EventId of event which is used to publish retrived messages.");
		prop.setValue("event.message");
		sco.addProperty(prop);
		
		prop = sco.createProperty(SCOProperties.SOURCE_QUEUE_NAME, 
				ServicePropertyType.STRING, null);
		prop.setLabel("Source Queue Name");
		prop.setDescription("Specifies name of the queue for message retrieval.");
		prop.setValue("");
		sco.addProperty(prop);
		
		prop = sco.createProperty(SCOProperties.INBOUND_FORMAT, 
				ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Inbound Format");
		prop.setDescription("Specifies wheather inbound JMS message should be mapped to corresponding event or just deserialized and posted.");
		prop.setRange(
				OutputFormat.SPECIFIC.toString() + 
				"," + OutputFormat.XML.toString() +
				"," + OutputFormat.JSON.toString()
				);
		prop.setValue(OutputFormat.XML.name());
		sco.addProperty(prop);
		
		// generate EventIds
		SDOUtils.addDataEventPrototype("event.message", "object");
		// "event.message" receives a data event prototype of type "object", so with the default
		// event id the polling loop takes its DataEvent branches.
		sco.addActionableEvent("event.message");
		
		// generate ExceptionIds
		sco.addException("exception.mpi.Transport");

		return sco;
	}
}
