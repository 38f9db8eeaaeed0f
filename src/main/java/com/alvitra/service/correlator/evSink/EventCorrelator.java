/*
 * Correlates events of several configured IDs into one set and reports the set's state as a
 * MapEvent raised under CORRELATOR_EVENT_ID. doInit parses the matching rules, opens a fabric
 * connection, creates one consumer per event ID (optionally with a selector) and one per exception
 * ID, then picks the strategy and, for a positive timeout under REPEATING_TIMER or
 * TRIGGERED_TIMER, a timer. Each incoming event goes from its MatchingEventListener into
 * updateEventSet, which runs every rule, holds at most one event per ID, and raises MODIFIED, or
 * COMPLETE once every ID is held. Timer expiry and exception events instead reset the set, raising
 * INCOMPLETE or NULL. eventSet, eim and stopped are shared by the listeners, the timer task and
 * the lifecycle methods, which touch them while holding the correlator's own monitor.
 */
package com.alvitra.service.correlator.evSink;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractCancellableService;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.dsl.DSLProcessor;
import com.alvitra.sef.service.dsl.DSLSyntaxFactory;
import com.alvitra.sef.service.dsl.DSLSyntaxFactoryManager;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.eim.EventIdentity;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  EventCorrelator
	extends AbstractCancellableService implements DSLProcessor {
	
	/**
	 * Event ID of every correlator MapEvent; the static block and generateSco register a MapEvent
	 * prototype for it, and generateSco also marks it actionable.
	 */
	public static final String CORRELATOR_EVENT_ID = "event.Correlator";
	/**
	 * Name of the string property that carries the EventSetState name, such as COMPLETE, in each
	 * correlator event.
	 */
	public static final String EVENT_SET_STATE = "EventSetState";
	public static final String EVENT_CORRELATOR_TIMER = "EventCorrelatorTimer";
	/**
	 * Statement name bound to the show event set action; onStatement answers only this name.
	 */
	public static final String SHOW_EVENT_SET_OP = "ShowEventSet";
	
	/**
	 * Splits an events entry such as event.test1 when Price > 10 into the ID event.test1 and the
	 * selector Price > 10; an entry without when does not match and is used whole as the ID.
	 */
	protected Pattern EVENT_ID_AND_SELECTOR = Pattern.compile("(?i)([^\\s]+)\\s+when\\s+(.+)");
	/**
	 * This and the next two patterns are case-insensitive; group 1 is the text inside the
	 * parentheses, so an expression cannot itself contain a closing parenthesis, and group 2 is
	 * set when not null follows.
	 */
	protected Pattern MATCH_ON_PATTERN = Pattern.compile("(?i)MATCH\\s+ON\\s*\\(([^\\)]+)\\)\\s*(not\\s+null)?");
	protected Pattern MATCH_ON_PROPERTY_PATTERN = Pattern.compile("(?i)MATCH\\s+ON\\s+PROPERTY\\s*\\(([^\\)]+)\\)\\s*(not\\s+null)?");
	protected Pattern MATCH_ON_IDENTITY_PATTERN = Pattern.compile("(?i)MATCH\\s+ON\\s+IDENTITY\\s*\\(([^\\)]+)\\)\\s*(not\\s+null)?");
	/**
	 * Fallback for a bare operand: group 1 is its first run of non-space characters.
	 */
	protected Pattern SIMPLE_EXPRESSION = Pattern.compile("(?i)([^\\s]+)");
	/**
	 * The operator group takes any run of <, >, = and !, so getOperator decides validity; both
	 * sides must be separated from the operator by whitespace.
	 */
	protected Pattern EVENT_PROPERTY_EXPRESSION = Pattern.compile("(?i)([^\\s]+)\\s+([<>=!]+)\\s+([^\\s]+)");
	protected Pattern STRING_VALUE_EXPRESSION = Pattern.compile("(?i)([^\\s]+)\\s+([<>=!]+)\\s+'([^']+)'");
	protected Pattern NON_STRING_VALUE_EXPRESSION = Pattern.compile("(?i)([^\\s]+)\\s+([<>=!]+)\\s+([\\d\\.\\+\\-]+)");

	protected FabricConnection connection = null;
	protected EventDatagramFactory datagramFactory = null;
	/**
	 * Identity copied onto every correlator event; it is written only when a data event opens an
	 * empty set, so a set opened by a non-data event reports the previous set's identity.
	 */
	protected EventIdentity eim = new EventIdentity();
	
	/**
	 * Null until doInit reads matching.strategy.
	 */
	protected MatchStrategy matchStrategy = null;
	/**
	 * Matching interval, in milliseconds per the prototype's description; zero or less creates no
	 * timer under any strategy.
	 */
	protected long timeout = 0L;
	/**
	 * Null when no timer was created; every use checks for null.
	 */
	protected FabricTimer timer = null;
	/**
	 * Bare event IDs without selectors, in configuration order; a set is complete when eventSet
	 * holds as many entries as this list.
	 */
	protected List<String> matchingEventIds = new ArrayList<String>();
	protected List<MatchingRule> matchingRules = new ArrayList<MatchingRule>();
	/**
	 * Holds both event and exception consumers; the lifecycle methods drive only the asynchronous
	 * ones.
	 */
	protected List<EventConsumer> consumers = new ArrayList<EventConsumer>();
	/**
	 * Events of the current set keyed by their own event ID, one per ID; emptied after COMPLETE
	 * and on every reset.
	 */
	protected Map<String, ImmutableEventDatagram> eventSet = new HashMap<String, ImmutableEventDatagram>();
	/**
	 * Set by stop() under the correlator's lock, so that a timer expiry already under way when the
	 * timer stopped resets and raises nothing; start() clears it.
	 */
	protected boolean stopped = false;

	static {
		// Runs once at class load: registers the correlator event prototype and the show event set
		// statement with the EventCorrelator syntax factory, creating that factory if absent; any
		// failure is only logged, so the class still loads.
		try {
			SDOUtils.addEventPrototype("MapEvent", CORRELATOR_EVENT_ID);
			ServiceManager serviceManager = RuntimeContext.getInstance().getServiceManager();
			DSLSyntaxFactoryManager syntaxFactoryManager = serviceManager.getDSLSyntaxFactoryManager();
			DSLSyntaxFactory factory = syntaxFactoryManager.lookupDSLSyntaxFactory("EventCorrelator");
			if(factory == null) {
				factory = syntaxFactoryManager.createDSLSyntaxFactory("EventCorrelator");
			}
			DSLStatementSyntax syntax = new DSLStatementSyntax(SHOW_EVENT_SET_OP);
			syntax.setAction("show event set");
			factory.addDSLSyntax(syntax);
			factory.save();
		} catch (Exception error) {
			Trace.logException(EventCorrelator.class, error, false);
		}
	}
	
	/**
	 * Adds one incoming event to the current set. A second event for an ID already held is dropped
	 * without any event or error, so the first arrival wins until the set is emptied.
	 */
	protected synchronized void updateEventSet(String eventIdAndSelector, ImmutableEventDatagram event) {
		if(eventSet.get(event.getEventId()) != null) {
			return;
		}
		boolean matched = true;
		// Every rule runs even after one fails, so each not-null rule can still raise its
		// missing-property exception; the event is accepted only if all rules return true.
		for(MatchingRule rule : matchingRules) {
			if(!rule.match(event)) {
				matched = false;
			}
		}
		// Pass-through happens before the verdict, so an event whose ID is configured as
		// actionable is re-raised even when it is then rejected.
		if(sco.existsActionableEvent(event.getEventId())) {
			try {
				ctx.raiseEvent(event, 0);
			} catch (Exception error) {
				Trace.logError(this, "Unable to passthru incoming event. "+error.getMessage());
			}
		}
		if(!matched) {
			// A rejection leaves the set, the timer and eim untouched.
			raiseException(new ServiceFrameworkException(6000, "Incoming event does not match specified rules. Rejected."));
			return;
		}
		// The first accepted event of a set fixes the identity carried by all correlator events of
		// that set.
		if(eventSet.size() == 0 && event instanceof IAbstractDataEvent) {
			eim.eventGroupId = ((IAbstractDataEvent)event).getEventGroupId();
			eim.correlationId = ((IAbstractDataEvent)event).getCorrelationIdAsBytes();
			eim.eventKey = ((IAbstractDataEvent)event).getEventKey();
		}
		// Under TRIGGERED_TIMER the timer starts with the first accepted event of each set;
		// REPEATING_TIMER's timer is started in start() instead.
		if(eventSet.size() == 0 && timer != null && matchStrategy == MatchStrategy.TRIGGERED_TIMER) {
			try {
				timer.start();
			} catch (Exception error) {
				Trace.logError(this, "Unable to start timer. "+error.getMessage());
			}
		}
		eventSet.put(event.getEventId(), event);
		// Example with three configured IDs: the first and second accepted events raise MODIFIED,
		// and the third makes the size 3 and raises COMPLETE.
		if(eventSet.size() == matchingEventIds.size()) {
			if(timer != null) {
				try {
					timer.cancel();
				} catch (Exception error) {
					// A failure to cancel is only logged; COMPLETE is still raised.
					Trace.logError(this, "Unable to cancel the timer. "+error.getMessage());
				}
			}
			// Raised before clear() so the COMPLETE event carries the properties of every held
			// event.
			raiseCorrelatorEvent(EventSetState.COMPLETE);
			eventSet.clear();
		} else {
			raiseCorrelatorEvent(EventSetState.MODIFIED);
		}
	}
	
	/**
	 * Ends the current set without completing it, on timer expiry or cancel(). INCOMPLETE is
	 * raised while the partial events are still held, so their properties travel with it; an empty
	 * set yields NULL.
	 */
	protected synchronized void resetEventSet() {
		if(eventSet.size() > 0) {
			raiseCorrelatorEvent(EventSetState.INCOMPLETE);
		} else {
			raiseCorrelatorEvent(EventSetState.NULL);
		}
		eventSet.clear();
	}
	
	/**
	 * Builds a fresh MapEvent from the state name, then every property of every held data event,
	 * then eim's identity. Equal property names from different events overwrite each other in
	 * HashMap iteration order, so which value survives is not defined. Any failure, including a
	 * factory result that is not a MapEvent, is logged and swallowed.
	 */
	protected void raiseCorrelatorEvent(EventSetState state) {
		try {
			MapEvent event = (MapEvent)datagramFactory.createEvent(CORRELATOR_EVENT_ID);
			event.setString(EVENT_SET_STATE, state.name());
			for(ImmutableEventDatagram eventSetEntity : eventSet.values()) {
				if(eventSetEntity instanceof IAbstractDataEvent) {
					for(String prop : ((IAbstractDataEvent)eventSetEntity).getEventPropertyNames()) {
						event.setObject(prop, ((IAbstractDataEvent)eventSetEntity).getEventObjectProperty(prop));
					}
				}
			}
			event.setEventGroupId(eim.eventGroupId);
			event.setCorrelationIdAsBytes(eim.correlationId);
			event.setEventKey(eim.eventKey);
			ctx.raiseEvent(event, 0);
		} catch (Exception error) {
			Trace.logError(this, "Unable to send correlator event. "+error.getMessage());
		}
	}

	/**
	 * If the datagram factory cannot be obtained, init still continues, and each later
	 * raiseCorrelatorEvent then fails inside its own catch and is only logged.
	 */
	public void doInit() {
		try {
			datagramFactory = context.getEventDatagramFactory();
		} catch(RuntimeException error) {
			ctx.logError("Service instantiation error: "+error.getMessage());
		}
		
		try {
			// Rules are parsed before the connection is opened, so a malformed rule aborts init
			// before any consumer exists.
			List<ServiceConfigurationProperty>rules = ctx.lookupListProperty("matching.rules");
			for(ServiceConfigurationProperty rule : rules) {
				MatchingRule matchingRule = parseMatchingRule(rule.getValue().toString());
				matchingRules.add(matchingRule);
			}
			
			connection = new FabricConnectionFactory().createConnection();
			connection.setName("EventCorrelatorConnection");
			connection.open();
			
			// One counter numbers event and exception consumers alike; two events then one
			// exception give Consumer1, Consumer2 and ExceptionConsumer3.
			int counter = 0;
			List<ServiceConfigurationProperty> eventIds = ctx.lookupListProperty("events");
			for(ServiceConfigurationProperty eventId : eventIds) {
				String eventIdValue = eventId.getValue().toString();
				// The listener keeps the full entry with its selector, while the consumer and
				// matchingEventIds get the split parts.
				MatchingEventListener listener = new MatchingEventListener(eventIdValue);
				String selector = null;
				Matcher matcher = EVENT_ID_AND_SELECTOR.matcher(eventIdValue.trim());
				if(matcher.find()) {
					eventIdValue = matcher.group(1);
					selector = matcher.group(2);
				}
				EventConsumer consumer = null;
				// ASYNC mode gets asynchronous consumers, which the lifecycle methods drive; any
				// other mode gets plain consumers.
				if(sco.getInvokeMode() == InvokeMode.ASYNC) {
					consumer = connection.createEventAsyncConsumer("Consumer"+(++counter), listener, eventIdValue, selector, EventScope.INHERITED, false);
				} else {
					consumer = connection.createEventConsumer("Consumer"+(++counter), listener, eventIdValue, selector, EventScope.INHERITED, false);
				}
				if(consumer == null) {
					throw new IllegalArgumentException("Unable to create consumer for '"+eventId.getValue().toString()+"'.");
				}
				consumers.add(consumer);
				matchingEventIds.add(eventIdValue);
			}
			
			// Exception IDs are optional; their consumers take no selector, and each listener
			// cancels the current set.
			if(sco.hasProperty("exceptions")) {
				List<ServiceConfigurationProperty>exceptions = ctx.lookupListProperty("exceptions");
				for(ServiceConfigurationProperty exceptionEventId : exceptions) {
					String eventId = exceptionEventId.getValue().toString();
					MatchingExceptionListener listener = new MatchingExceptionListener();
					EventConsumer consumer = null;
					if(sco.getInvokeMode() == InvokeMode.ASYNC) {
						consumer = connection.createEventAsyncConsumer("ExceptionConsumer"+(++counter), listener, eventId, null, EventScope.INHERITED, false);
					} else {
						consumer = connection.createEventConsumer("ExceptionConsumer"+(++counter), listener, eventId, null, EventScope.INHERITED, false);
					}
					if(consumer == null) {
						throw new IllegalArgumentException("Unable to create exception consumer for '"+eventId+"'.");
					}
					consumers.add(consumer);
				}
			}			
			try {
				// The value must match a MatchStrategy constant exactly, since enum valueOf is
				// case-sensitive; any failure becomes an IllegalArgumentException naming the
				// value.
				matchStrategy = MatchStrategy.valueOf(ctx.lookupEnumProperty("matching.strategy"));
			} catch (Exception ex) {
				throw new IllegalArgumentException("Invalid maching strategy '"+ctx.lookupEnumProperty("matching.strategy")+"' specified.");
			}
			timeout = ctx.lookupNumericProperty("timeout");
			FabricTimerManager manager = FabricTimerManager.getInstance();
			// With no positive timeout, or under INFINITE_WAIT, timer stays null and a set waits
			// until it completes or is cancelled.
			if(timeout > 0) {
				switch(matchStrategy) {
				case REPEATING_TIMER:
					timer = manager.createTimer("CORRELATION", EVENT_CORRELATOR_TIMER, new MatchTimerTask(), timeout, 0);
					break;
				case TRIGGERED_TIMER:
					timer = manager.createTimer("CORRELATION", EVENT_CORRELATOR_TIMER, new MatchTimerTask(), timeout, 1);
					break;
				}
			}
		} catch(Exception error) {
			// Every failure above ends init with its message logged and the error rethrown
			// unchecked.
			reportAndRethrowError(error);
		}
	}

	@Override
	public void resume() throws ServiceFrameworkException {
		// Runs in the reverse order of suspend: service, consumers, then timer.
		super.resume();
		for(EventConsumer consumer : consumers) {
			if(consumer instanceof EventAsyncConsumer) {
				((EventAsyncConsumer)consumer).resume();
			}
		}
		if(timer != null) {
			try {
				timer.resume();
			} catch (Exception error) {
				throw new ServiceFrameworkException(6065, error);
			}
		}
	}

	@Override
	public void suspend() throws ServiceFrameworkException {
		// The timer is suspended before the consumers and the service; a timer failure throws 6065
		// before any consumer is suspended.
		if(timer != null) {
			try {
				
				timer.suspend();
			} catch (Exception error) {
				throw new ServiceFrameworkException(6065, error);
			}
		}
		for(EventConsumer consumer : consumers) {
			if(consumer instanceof EventAsyncConsumer) {
				((EventAsyncConsumer)consumer).suspend();
			}
		}
		super.suspend();
	}

	@Override
	public void start() throws ServiceFrameworkException {
		super.start();
		synchronized(this) {
			stopped = false;
		}
		// Only asynchronous consumers are started, stopped, suspended or resumed; plain consumers
		// are untouched by every lifecycle method.
		for(EventConsumer consumer : consumers) {
			if(consumer instanceof EventAsyncConsumer) {
				((EventAsyncConsumer)consumer).start();
			}
		}
		// A TRIGGERED_TIMER timer is started by updateEventSet instead.
		if(timer != null && matchStrategy == MatchStrategy.REPEATING_TIMER) {
			try {
				timer.start();
			} catch (Exception error) {
				throw new ServiceFrameworkException(6065, error);
			}
		}
	}

	@Override
	public void stop() throws ServiceFrameworkException {
		synchronized(this) {
			stopped = true;
		}
		if(timer != null) {
			try {
				timer.stop();
			} catch (Exception error) {
				// Stop failures use 6066, unlike the 6065 of the other lifecycle methods, and
				// throw before consumers and the service are stopped.
				throw new ServiceFrameworkException(6066, error);
			}
		}
		for(EventConsumer consumer : consumers) {
			if(consumer instanceof EventAsyncConsumer) {
				((EventAsyncConsumer)consumer).stop();
			}
		}
		super.stop();
	}

	@Override
	public void cancel() throws ServiceFrameworkException {
		// Called directly by MatchingExceptionListener. The timer is cancelled, then the set is
		// reset, raising INCOMPLETE or NULL, before the service itself is cancelled; a timer
		// failure throws before the reset.
		if(timer != null) {
			try {
				timer.cancel();
			} catch (Exception error) {
				throw new ServiceFrameworkException(6065, error);
			}
		}
		resetEventSet();
		super.cancel();
	}

	/**
	 * Locked so the table reflects one state of eventSet. It has one row per configured ID, x when
	 * held and - otherwise; with only event.test2 held the rows are event.test1 -, event.test2 x,
	 * event.test3 -. Any other statement name gets a failure response.
	 */
	public synchronized SLResponse onStatement(DSLStatement statement) throws Exception {
		if(statement.getName().equals(SHOW_EVENT_SET_OP)) {
			RowMetaData meta = new RowMetaData();
			meta.addColumn("EventId", SQLType.STRING);
			meta.addColumn("Matched", SQLType.STRING);
			RowSet rowset = new RowSet(meta);
			for(String eventId : matchingEventIds) {
				rowset.addToRowSet(new Object[]{eventId, eventSet.get(eventId) == null ? "-" : "x"});
			}
			return new SLResponse(rowset);
		}
		return new SLResponse("Operation '"+statement.getName()+"' is not supported.", false);
	}

	/**
	 * A dispatch failure goes to standard output, not to the trace log.
	 */
	private void raiseException(ExceptionEventDatagram error) {
		try {
			ctx.raiseException(error);
		} catch(Exception ex) {
			System.out.println("Event dispatch exception: "+ex.getMessage()+" for SQL Error: "+error.getErrorMessage());
		}
	}
	
	/**
	 * Logs the message, then wraps the error in a RuntimeException.
	 */
	private void reportAndRethrowError(Throwable error) {
		ctx.logError(error.getMessage());
		throw new RuntimeException(error);
	}
	
	/**
	 * This and the version accessors below all delegate to Version.
	 */
	public int getMinorBuild() {
		return Version.getBuild();
	}

	public int getMajorVersion() {
		return Version.getMajorVersion();
	}

	public int getMinorVersion() {
		return Version.getMinorVersion();
	}

	public String getVersion() {
		return Version.getVersionString();
	}
	
	/**
	 * Builds the default configuration: DIRECT invoke mode, a 1000 ms timeout, TRIGGERED_TIMER,
	 * three sample events, five sample rules covering each form parseMatchingRule reads, one
	 * sample exception ID, and the correlator event marked actionable.
	 */
	public static ServiceConfigurationObject generateSco() throws Exception {
		RuntimeContext.getInstance();
		SDOUtils.addEventPrototype("MapEvent", EventCorrelator.CORRELATOR_EVENT_ID);
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", "EventCorrelator", false);
		sco.setServiceClassName(EventCorrelator.class.getName());
		sco.setServiceDescription("Performs event correlation.");
		sco.setServiceDisplayName("Event Correlation Service");
		sco.setInvokeMode(InvokeMode.DIRECT);
		sco.setInterruptableService(true);
		ServiceConfigurationProperty prop = null;
		prop = sco.createProperty("timeout", ServicePropertyType.NUMERIC, null);
		prop.setLabel("Matching Interval");
		prop.setDescription("Specifies an interval in millis within all events should come in.");
		prop.setValue(Long.valueOf(1000L));
		sco.addProperty(prop);

		prop = sco.createProperty("matching.strategy", ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Matching Strategy");
		prop.setDescription("Specifies the strategy for event matching.");
		// The range lists INFINITE_WAIT, REPEATING_TIMER and TRIGGERED_TIMER, the names doInit
		// passes to MatchStrategy.valueOf.
		prop.setRange(MatchStrategy.INFINITE_WAIT+","+MatchStrategy.REPEATING_TIMER+","+MatchStrategy.TRIGGERED_TIMER);
		prop.setValue(MatchStrategy.TRIGGERED_TIMER.name());
		sco.addProperty(prop);
		
		List<ServiceConfigurationProperty> events = new ArrayList<ServiceConfigurationProperty>();
		prop = sco.createProperty("events", ServicePropertyType.LIST, null);
		prop.setLabel("Event List");
		prop.setDescription("Specifies list of event IDs which need to be matched (with optional selector).");
		prop.setValue(events);
		sco.addProperty(prop);

		prop = sco.createProperty("event", ServicePropertyType.STRING, null);
		prop.setValue("event.test1");
		events.add(prop);

		prop = sco.createProperty("event", ServicePropertyType.STRING, null);
		prop.setValue("event.test2");
		events.add(prop);

		prop = sco.createProperty("event", ServicePropertyType.STRING, null);
		prop.setValue("event.test3");
		events.add(prop);

		List<ServiceConfigurationProperty> rules = new ArrayList<ServiceConfigurationProperty>();
		prop = sco.createProperty("matching.rules", ServicePropertyType.LIST, null);
		prop.setLabel("Matching Rule List");
		prop.setDescription("Specifies list matching rules which need to be applied for correlating events.");
		prop.setValue(rules);
		sco.addProperty(prop);

		prop = sco.createProperty("matching.rule", ServicePropertyType.STRING, null);
		// Read as the bare-name form: each incoming event's StringProperty must equal that of
		// every held event.
		prop.setValue("match on property (StringProperty)");
		rules.add(prop);

		prop = sco.createProperty("matching.rule", ServicePropertyType.STRING, null);
		prop.setValue("match on property (StringProperty == 'TestValue')");
		rules.add(prop);
		
		prop = sco.createProperty("matching.rule", ServicePropertyType.STRING, null);
		prop.setValue("match on property (LongProperty == 123)");
		rules.add(prop);
		
		prop = sco.createProperty("matching.rule", ServicePropertyType.STRING, null);
		// Event-scoped rule: checked once event.test1 is present, against the literal 123.
		prop.setValue("match on (event.test1.LongProperty == 123)");
		rules.add(prop);
		
		prop = sco.createProperty("matching.rule", ServicePropertyType.STRING, null);
		// Two-event rule: passes until both event.test1 and event.test3 are available, then
		// compares their FloatProperty values.
		prop.setValue("match on (event.test1.FloatProperty == event.test3.FloatProperty)");
		rules.add(prop);

		List<ServiceConfigurationProperty> exceptions = new ArrayList<ServiceConfigurationProperty>();
		prop = sco.createProperty("exceptions", ServicePropertyType.LIST, null);
		prop.setLabel("Exceptions List");
		prop.setDescription("Specifies list of exceptions which can cancel current correlation.");
		prop.setValue(exceptions);
		sco.addProperty(prop);

		prop = sco.createProperty("exception", ServicePropertyType.STRING, null);
		prop.setValue("exception.test1");
		exceptions.add(prop);
		
		sco.addActionableEvent(CORRELATOR_EVENT_ID);
		
		return sco;
	}
	
	/**
	 * Turns one rule string into a rule object. The prefix picks the class, trying match on, match
	 * on property and match on identity in that order; the parenthesised text is then read as a
	 * string comparison, a numeric comparison, a two-operand comparison or a bare name.
	 */
	private MatchingRule parseMatchingRule(String rule) {
		Matcher matcher = MATCH_ON_PATTERN.matcher(rule);
		MatchingRule matchingRule = null;
		String expression = null;
		if(matcher.find()) {
			matchingRule = new MatchOnRule();
		} else {
			matcher = MATCH_ON_PROPERTY_PATTERN.matcher(rule);
			if(matcher.find()) {
				matchingRule = new MatchOnPropertyRule();
			} else {
				matcher = MATCH_ON_IDENTITY_PATTERN.matcher(rule);
				if(matcher.find()) {
					matchingRule = new MatchOnIdentityRule();
				}
			}
		}
		if(matchingRule == null) {
			throw new IllegalArgumentException("Invalid matching rule '"+rule+"' specified.");
		}
		// matcher still refers to whichever prefix pattern found the rule.
		expression = matcher.group(1);
		if(matcher.group(2) != null) {
			matchingRule.notNull = true;
		}
		// Order of attempts matters: the string form must come first, because
		// EVENT_PROPERTY_EXPRESSION would also take 'x' with its quotes as the value, and the
		// numeric form must also come before it, or 1.5 would be read as property 5 of event 1.
		matcher = STRING_VALUE_EXPRESSION.matcher(expression);
		if(matcher.find()) {
			// Example match on property (StringProperty == 'TestValue'): with no dot only
			// firstProperty is set, to StringProperty, and value is TestValue without its quotes.
			// A dotted name splits at its last dot.
			String eventIdValue = matcher.group(1);
			int index = eventIdValue.lastIndexOf('.');
			if(index != -1) {
				matchingRule.firstEventId = eventIdValue.substring(0, index);
				matchingRule.firstProperty = eventIdValue.substring(index+1);
			} else {
				matchingRule.firstProperty = eventIdValue;
			}
			ExpressionOperator op = ExpressionOperator.getOperator(matcher.group(2).trim());
			if(op == null) {
				throw new IllegalArgumentException("Invalid expression operation '"+matcher.group(2)+"' specified for rule '"+rule+"'.");
			}
			matchingRule.op = op;
			matchingRule.value = matcher.group(3);
		} else {
			matcher = NON_STRING_VALUE_EXPRESSION.matcher(expression);
			if(matcher.find()) {
				// Example match on (event.test1.LongProperty == 123): firstEventId event.test1,
				// firstProperty LongProperty, op EQUALS, value 123.
				String eventIdValue = matcher.group(1);
				int index = eventIdValue.lastIndexOf('.');
				if(index != -1) {
					matchingRule.firstEventId = eventIdValue.substring(0, index);
					matchingRule.firstProperty = eventIdValue.substring(index+1);
				} else {
					matchingRule.firstProperty = eventIdValue;
				}
				ExpressionOperator op = ExpressionOperator.getOperator(matcher.group(2).trim());
				if(op == null) {
					throw new IllegalArgumentException("Invalid expression operation '"+matcher.group(2)+"' specified for rule '"+rule+"'.");
				}
				matchingRule.op = op;
				matchingRule.value = matcher.group(3);
			} else {
				matcher = EVENT_PROPERTY_EXPRESSION.matcher(expression);
				if(matcher.find()) {
					// Example match on (event.test1.FloatProperty == event.test3.FloatProperty):
					// the right side is neither quoted nor numeric, so it splits into
					// secondEventId event.test3 and secondProperty FloatProperty.
					String eventIdValue = matcher.group(1);
					int index = eventIdValue.lastIndexOf('.');
					if(index != -1) {
						matchingRule.firstEventId = eventIdValue.substring(0, index);
						matchingRule.firstProperty = eventIdValue.substring(index+1);
					} else {
						matchingRule.firstProperty = eventIdValue;
					}
					ExpressionOperator op = ExpressionOperator.getOperator(matcher.group(2).trim());
					if(op == null) {
						throw new IllegalArgumentException("Invalid expression operation '"+matcher.group(2)+"' specified for rule '"+rule+"'.");
					}
					matchingRule.op = op;
					eventIdValue = matcher.group(3);
					index = eventIdValue.lastIndexOf('.');
					if(index != -1) {
						matchingRule.secondEventId = eventIdValue.substring(0, index);
						matchingRule.secondProperty = eventIdValue.substring(index+1);
					} else {
						// A right side without a dot, such as OPEN, becomes a literal value.
						matchingRule.value = eventIdValue;
					}
				} else {
					// Reached also when the operator lacks surrounding spaces: x==1 becomes a bare
					// name with firstProperty x==1.
					matcher = SIMPLE_EXPRESSION.matcher(expression);
					if(matcher.find()) {
						// Bare name: op and value stay null.
						matchingRule.firstProperty = matcher.group(1);
					} else {
						throw new IllegalArgumentException("Invalid matching rule '"+rule+"' specified.");
					}
				}
			}
		}
		return matchingRule;
	}
	
	enum ExpressionOperator {
		EQUALS, NOT_EQUALS, MORE, LESS, MORE_OR_EQUALS, LESS_OR_EQUALS;
		
		/**
		 * Accepts ==, != or <>, >, <, >= and <=; anything else, such as a single =, returns null,
		 * and parseMatchingRule then rejects the rule.
		 */
		static ExpressionOperator getOperator(String op) {
			op = op.trim();
			if(op.equals("==")) {
				return EQUALS;
			} else if(op.equals("!=") || op.equals("<>")) {
				return NOT_EQUALS;
			} else if(op.equals(">")) {
				return MORE;
			} else if(op.equals("<")) {
				return LESS;
			} else if(op.equals(">=")) {
				return MORE_OR_EQUALS;
			} else if(op.equals("<=")) {
				return LESS_OR_EQUALS;
			}
			return null;
		}
	}
	
	/**
	 * Parsed rule. The event IDs are null when their operand had no dot; value holds a literal
	 * right side and is null when the right side is another event's property or absent.
	 */
	class MatchingRule {
		String firstEventId;
		String firstProperty;
		String secondEventId;
		String secondProperty;
		String value;
		ExpressionOperator op;
		boolean notNull = false;
		/**
		 * updateEventSet calls this before adding the incoming event, so eventSet holds only
		 * earlier events of the set; each subclass overrides it.
		 */
		boolean match(ImmutableEventDatagram event) {
			return true;
		}
		
		/**
		 * The runtime type of first decides the comparison, and second is converted to that type.
		 * A String second that does not parse as a number (or, against a BigDecimal, a Float or
		 * Double NaN or infinity) throws NumberFormatException. A null
		 * first, second or op, an unhandled first, or an operator without a case in its branch,
		 * gives false.
		 */
		boolean checkCondition(ExpressionOperator op, Object first, Object second) {
			if(first == null || second == null || op == null) {
				return false;
			}
			if(first instanceof String) {
				String value1 = (String)first;
				String value2 = null;
				if(second instanceof String) {
					value2 = (String)second;
				} else {
					// Only EQUALS is handled for strings; a non-string second is compared by its
					// text, so "123" equals a Long 123.
					value2 = second.toString();
				}
				switch(op) {
				case EQUALS:
					return value1.equals(value2);
				}
			} else if(first instanceof Boolean) {
				Boolean value1 = (Boolean)first;
				Boolean value2 = null;
				if(second instanceof Boolean) {
					value2 = (Boolean)second;
				} else if(second instanceof String) {
					// Boolean.valueOf ignores case after the trim, so TRUE reads as true and any
					// other text as false.
					value2 = Boolean.valueOf(((String)second).trim());
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1 == value2;
				}
			} else if(first instanceof Byte) {
				Byte value1 = (Byte)first;
				Byte value2 = null;
				if(second instanceof String) {
					value2 = Byte.valueOf(second.toString());
				} else if(second instanceof Number) {
					// byteValue narrows with wraparound, so a Long 300 becomes 44 before the
					// comparison.
					value2 = ((Number)second).byteValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1 == value2;
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof Short) {
				Short value1 = (Short)first;
				Short value2 = null;
				if(second instanceof String) {
					value2 = Short.valueOf(second.toString());
				} else if(second instanceof Number) {
					value2 = ((Number)second).shortValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1.shortValue() == value2.shortValue();
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof Integer) {
				Integer value1 = (Integer)first;
				Integer value2 = null;
				if(second instanceof String) {
					// Example: first Integer 5, second text 7, op LESS gives 5 < 7, true.
					value2 = Integer.valueOf(second.toString());
				} else if(second instanceof Number) {
					value2 = ((Number)second).intValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1.intValue() == value2.intValue();
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof Long) {
				Long value1 = (Long)first;
				Long value2 = null;
				if(second instanceof String) {
					value2 = Long.valueOf(second.toString());
				} else if(second instanceof Number) {
					value2 = ((Number)second).longValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1.longValue() == value2.longValue();
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof Float) {
				Float value1 = (Float)first;
				Float value2 = null;
				if(second instanceof String) {
					value2 = Float.valueOf(second.toString());
				} else if(second instanceof Number) {
					value2 = ((Number)second).floatValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1.floatValue() == value2.floatValue();
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof Double) {
				Double value1 = (Double)first;
				Double value2 = null;
				if(second instanceof String) {
					value2 = Double.valueOf(second.toString());
				} else if(second instanceof Number) {
					value2 = ((Number)second).doubleValue();
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					return value1.doubleValue() == value2.doubleValue();
				case MORE:
					return value1 > value2;
				case MORE_OR_EQUALS:
					return value1 >= value2;
				case LESS:
					return value1 < value2;
				case LESS_OR_EQUALS:
					return value1 <= value2;
				}
			} else if(first instanceof BigDecimal) {
				BigDecimal value1 = (BigDecimal)first;
				BigDecimal value2 = null;
				if(second instanceof String) {
					value2 = new BigDecimal(second.toString());
				} else if(second instanceof Number) {
					// Through the number's text, so a Float or Double keeps its fraction.
					value2 = new BigDecimal(second.toString());
				} else {
					return false;
				}
				switch(op) {
				case EQUALS:
					// compareTo ignores scale, so 1.0 equals 1.00.
					return value1.compareTo(value2) == 0;
				case MORE:
					return value1.compareTo(value2) > 0;
				case MORE_OR_EQUALS:
					return value1.compareTo(value2) >= 0;
				case LESS:
					return value1.compareTo(value2) < 0;
				case LESS_OR_EQUALS:
					return value1.compareTo(value2) <= 0;
				}
			}
			return false;
		}
		
		/**
		 * Reads from the held event of that ID; returns null when that ID is not held yet.
		 */
		Object getProperty(String property, String eventId) {
			ImmutableEventDatagram event = eventSet.get(eventId);
			return getProperty(property, event);
		}
		
		/**
		 * Returns the property of a data event that has it, else null. Under not null a missing
		 * property also raises exception event 6000, but the rule's own result still decides
		 * acceptance. Errors while reading are swallowed and give null.
		 */
		Object getProperty(String property, ImmutableEventDatagram event) {
			if(event == null) {
				return null;
			}
			try {
				if(event instanceof IAbstractDataEvent && ((IAbstractDataEvent)event).existsEventProperty(property)) {
					return ((IAbstractDataEvent)event).getEventObjectProperty(property);
				} else {
					if(notNull) {
						raiseException(new ServiceFrameworkException(6000, "Event ["+event.getEventId()+"] does not have property '"+property+"'."));
					}
				}
			} catch(Exception error) {
				;
			}			
			return null;
		}
	}
	
	class MatchOnRule extends MatchingRule {
		
		/**
		 * An operand naming an event that is neither held nor incoming is deferred: match returns
		 * true and the check happens when that event arrives. Without firstEventId every event is
		 * rejected.
		 */
		boolean match(ImmutableEventDatagram event) {
			Object first = null;
			if(firstEventId == null || firstProperty == null) {
				return false;
			}
			// For event.test1.FloatProperty == event.test3.FloatProperty, event.test2 arriving
			// first passes here, and event.test1 arriving supplies first from itself.
			if(eventSet.get(firstEventId) == null) {
				if(!event.getEventId().equals(firstEventId)) {
					return true;
				} else {
					first = getProperty(firstProperty, event);
					if(first == null) {
						return false;
					}
				}
			} else {
				// A held event missing the property gives null, which checkCondition turns into
				// false.
				first = getProperty(firstProperty, firstEventId);
			}
			if(secondEventId == null || secondProperty == null) {
				if(value != null) {
					return checkCondition(op, first, value);
				}
				// With neither a literal nor a second event the rule rejects.
				return false;
			} else {
				// Continuing the example: with event.test1 held and event.test2 arriving, test3 is
				// neither held nor incoming, so true; when event.test3 arrives its FloatProperty
				// is compared with the held test1's.
				if(eventSet.get(secondEventId) == null) {
					if(!event.getEventId().equals(secondEventId)) {
						return true;
					} else {
						Object second = getProperty(secondProperty, event);
						return checkCondition(op, first, second);
					}
				} else {
					Object second = getProperty(secondProperty, secondEventId);
					return checkCondition(op, first, second);
				}
			}
		}
	}
	
	class MatchOnPropertyRule extends MatchingRule {
		
		/**
		 * Applies to every incoming event whatever its ID; firstEventId is not consulted.
		 */
		boolean match(ImmutableEventDatagram event) {
			if(firstProperty == null) {
				return false;
			} else {
				if(value != null) {
					return checkCondition(op, getProperty(firstProperty, event), value);
				} else {
					// Bare-name form: the incoming property must equal that of every held event,
					// so held A and incoming A pass while incoming B is rejected; an empty set
					// passes, and a missing property on either side rejects.
					for(String eventId : eventSet.keySet()) {
						if(!checkCondition(ExpressionOperator.EQUALS, getProperty(firstProperty, eventId), getProperty(firstProperty, event))) {
							return false;
						}
					}
					return true;
				}
			}
		}
	}

	/**
	 * firstProperty must be correlationId, eventGroupId or eventKey. The first event of a set
	 * always passes; later data events must equal every held data event on that field, where two
	 * events without it are equal and one without it differs from one with it. Any other
	 * name rejects every event once the set is non-empty, and non-data events always pass.
	 */
	class MatchOnIdentityRule extends MatchingRule {
		
		boolean match(ImmutableEventDatagram event) {
			if(firstProperty == null) {
				return false;
			} else {
				if(eventSet.size() > 0) {
					if(event instanceof IAbstractDataEvent) {
						for (ImmutableEventDatagram existing : eventSet.values()) {
							if (existing instanceof IAbstractDataEvent) {
								if (firstProperty.equals("correlationId")) {
									if (!Objects.equals(((IAbstractDataEvent)existing).getCorrelationId(), ((IAbstractDataEvent)event).getCorrelationId())) {
										return false;
									}
								} else if (firstProperty.equals("eventGroupId")) {
									if (!Objects.equals(((IAbstractDataEvent)existing).getEventGroupId(), ((IAbstractDataEvent)event).getEventGroupId())) {
										return false;
									}
								} else if (firstProperty.equals("eventKey")) {
									if (!Objects.equals(((IAbstractDataEvent)existing).getEventKey(), ((IAbstractDataEvent)event).getEventKey())) {
										return false;
									}
								} else {
									return false;
								}
							}
						}
						return true;
					} else {
						return true;
					}
				}
				return true;
			}
		}
	}

	class MatchingEventListener implements FabricEventListener {
		
		/**
		 * The raw events entry for this listener, selector included.
		 */
		String eventIdAndSelector;
		
		MatchingEventListener(String eventIdAndSelector) {
			this.eventIdAndSelector = eventIdAndSelector;
		}
		
		/**
		 * Each event ID has its own listener, but all share one set: updateEventSet and
		 * resetEventSet lock the correlator itself, so updates and timer resets do not interleave.
		 */
		public synchronized void onEvent(ImmutableEventDatagram event)
				throws FabricEventException {

			updateEventSet(eventIdAndSelector, event);
		}
	}
	
	class MatchingExceptionListener implements FabricEventListener {
		
		
		MatchingExceptionListener() {
		}
		
		/**
		 * Forwards the exception event, then ends the current set through cancel(), which also
		 * cancels the timer; any failure is traced and not rethrown.
		 */
		public synchronized void onEvent(ImmutableEventDatagram event)
				throws FabricEventException {

			try {
				ctx.logInfo("Exception '"+event.getEventId()+"' received. Cancelling...");
				ctx.raiseEvent(event, 0);
				cancel();
			} catch (Exception error) {
				Trace.logException(this, error, false);
			}
		}
	}

	/**
	 * On expiry the set is reset: INCOMPLETE if partly filled, NULL if empty. An expiry that was
	 * already under way when stop() stopped the timer, or when a set completed or was cancelled,
	 * does nothing.
	 */
	class MatchTimerTask extends AbstractFabricTimerTask {
		
		public void execute(FabricTimer timer) {
			// Same monitor as stop() and updateEventSet, so reading stopped and resetting cannot
			// interleave with them.
			synchronized(EventCorrelator.this) {
				if(!stopped && timer.isDue()) {
					resetEventSet();
				}
			}
		}
	}
}
