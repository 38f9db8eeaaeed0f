/*
 * Exercises the event correlator through an in-process ServiceHost. Each test builds a
 * configuration from name=value overrides, deploys it, raises MapEvents and then reads back
 * everything the host recorded as raised. states() pulls the set state out of each correlator
 * event in the order they were raised, awaitStates polls that list for the timer tests, and
 * exceptionCodes collects framework error codes. Every event built by event() carries the
 * properties the default rules look at, so a test breaks a rule by overriding one of them.
 * tearDown shuts the host down after each test.
 */
package com.alvitra.service.correlator.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.enums.InvokeMode;

class EventCorrelatorTest {

	/**
	 * A new test instance is made for each test method under JUnit's default lifecycle, so each
	 * test starts with its own host and an empty record.
	 */
	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		// This runs even when the test has already shut the host down itself, as several tests do.
		host.shutdown();
	}

	private static ServiceConfigurationObject configure(String... overrides) throws Exception {
		// Overrides are strings such as "timeout=150" or "events[0]=..."; an empty value, as in
		// "matching.rules=", is passed through as given.
		return ServiceHost.configure(EventCorrelator.class.getName(), overrides);
	}

	/** event.testN with the properties of the default rules and the given name=value pairs. */
	private static MapEvent event(int n, String... properties) {
		MapEvent event = new MapEvent();
		// The id selects which of the three default events this is, and the correlation id tells
		// the raised set's origin apart, e.g. n=3 gives event.test3 and order-3.
		event.setEventId("event.test" + n);
		event.setCorrelationId("order-" + n);
		event.setEventStringProperty("StringProperty", "TestValue");
		// Numbers are set as strings, so the rules compare these text values against their own
		// constants.
		event.setEventStringProperty("LongProperty", "123");
		event.setEventStringProperty("FloatProperty", "1.5");
		for (String property : properties) {
			// The pair is split at every '='; only the first two pieces are used, so a value
			// cannot itself contain '='.
			String[] pair = property.split("=");
			event.setEventStringProperty(pair[0], pair[1]);
		}
		return event;
	}

	private List<String> states() throws Exception {
		List<String> states = new ArrayList<>();
		for (ServiceHost.Raised raised : host.getRaised()) {
			// Only correlator events count; pass-through events and exceptions in the same record
			// are skipped.
			if (raised.datagram.getEventId().equals(EventCorrelator.CORRELATOR_EVENT_ID)) {
				states.add((String) ((MapEvent) raised.datagram).getObject(EventCorrelator.EVENT_SET_STATE));
			}
		}
		return states;
	}

	private List<String> awaitStates(int count) throws Exception {
		// Polls up to 100 times at 30 ms, about 3 seconds, and stops as soon as count states
		// exist; on timeout it returns what it has, so the assertion shows the shortfall.
		for (int i = 0; i < 100 && states().size() < count; i++) Thread.sleep(30);
		return states();
	}

	private List<Integer> exceptionCodes() {
		List<Integer> codes = new ArrayList<>();
		for (ServiceHost.Raised raised : host.getRaised()) {
			// Only records of kind "exception" carrying a ServiceFrameworkException give a code;
			// other exception types are ignored.
			if (raised.kind.equals("exception") && raised.datagram instanceof ServiceFrameworkException) {
				codes.add(((ServiceFrameworkException) raised.datagram).getErrorCode());
			}
		}
		return codes;
	}

	private static String rows(SLResponse response) throws Exception {
		RowSet rows = response.getRowSet();
		StringBuilder text = new StringBuilder();
		// Rewinds before reading, then renders each row as "col1=col2 " and trims the last space,
		// e.g. "event.test1=- event.test2=x event.test3=-".
		rows.beforeFirst();
		while (rows.next()) text.append(rows.getString(1)).append('=').append(rows.getString(2)).append(' ');
		return text.toString().trim();
	}

	@Test
	void threeEventsCompleteTheSetAndActionableIdsPassThrough() throws Exception {
		ServiceConfigurationObject sco = configure();
		sco.addActionableEvent("event.test1");
		host.deploy(sco);
		// The events arrive out of order, 3 then 1 then 2, and the set still completes on the
		// third.
		host.raise(event(3));
		host.raise(event(1));
		host.raise(event(2));

		assertEquals(List.of("MODIFIED", "MODIFIED", "COMPLETE"), states());
		MapEvent complete = (MapEvent) host.getRaised().get(host.getRaised().size() - 1).datagram;
		assertEquals("TestValue", complete.getObject("StringProperty"));
		// order-3 belongs to the first event raised, not the last, which carried order-2.
		assertEquals("order-3", complete.getCorrelationId());
		// event.test1 raised once by the test and once passed through, not again
		assertEquals(2, host.getRaised().stream().filter(r -> r.datagram.getEventId().equals("event.test1")).count());
		assertEquals(List.of(), exceptionCodes());
	}

	@Test
	void timeoutResetsAPartialSetAsIncomplete() throws Exception {
		// One of three events is held, so after 150 ms the partial set is reset as INCOMPLETE;
		// awaitStates allows about 3 seconds for it.
		host.deploy(configure("timeout=150"));
		host.raise(event(1));
		assertEquals(List.of("MODIFIED", "INCOMPLETE"), awaitStates(2));
	}

	@Test
	void repeatingTimerGoesOnAfterACompleteSet() throws Exception {
		host.deploy(configure("matching.strategy=REPEATING_TIMER", "timeout=300"));
		host.raise(event(1));
		host.raise(event(2));
		host.raise(event(3));
		// After COMPLETE the repeating timer fires again on the now empty set, which shows up as
		// NULL.
		assertEquals(List.of("MODIFIED", "MODIFIED", "COMPLETE", "NULL"), awaitStates(4));
	}

	@Test
	void timerResetsDoNotInterleaveWithUpdates() throws Exception {
		host.deploy(configure("matching.strategy=REPEATING_TIMER", "timeout=5"));
		// i % 3 + 1 cycles 1, 2, 3; each event carries a HeldN=x marker so a correlator event
		// shows which events it held, and the 5 ms timeout makes resets race the updates.
		for (int i = 0; i < 300; i++) host.raise(event(i % 3 + 1, "Held" + (i % 3 + 1) + "=x"));
		host.shutdown();
		// Each correlator event carries the properties of the events held when it was raised.
		for (ServiceHost.Raised raised : host.getRaised()) {
			if (!raised.datagram.getEventId().equals(EventCorrelator.CORRELATOR_EVENT_ID)) continue;
			MapEvent set = (MapEvent) raised.datagram;
			int held = 0;
			for (int n = 1; n <= 3; n++) if (set.getObject("Held" + n) != null) held++;
			String state = (String) set.getObject(EventCorrelator.EVENT_SET_STATE);
			// The expected state follows from how many markers the event holds: 3 gives COMPLETE,
			// 0 gives NULL, and 1 or 2 must be MODIFIED unless it is an INCOMPLETE reset; e.g. 2
			// held with COMPLETE fails.
			assertEquals(held == 3 ? "COMPLETE" : held == 0 ? "NULL" : state.equals("INCOMPLETE") ? state : "MODIFIED", state, held + " held");
		}
	}

	@Test
	void anExpiryUnderWayWhenTheServiceStopsRaisesNothing() throws Exception {
		// getService() returns the deployed correlator object itself, whose monitor the test then
		// holds.
		Object correlator = host.deploy(configure("timeout=20")).getService();
		host.raise(event(1));
		ServiceHost later;
		// While the test holds this monitor, the expiring timer is kept waiting; the host is
		// stopped and a new one created before the lock is released.
		synchronized (correlator) {
			Thread.sleep(300); // the timer expires meanwhile and waits for the set
			host.shutdown();
			later = new ServiceHost();
		}
		Thread.sleep(100);
		later.shutdown();
		// The host created inside the lock exists before the waiting expiry can go on; its empty
		// record shows that nothing was raised once it did.
		assertEquals(List.of(), later.getRaised().stream().map(r -> r.datagram.getEventId()).toList());
	}

	@Test
	void anExpiryUnderWayWhenTheSetCompletesRaisesNothing() throws Exception {
		Object correlator = host.deploy(configure("timeout=20")).getService();
		host.raise(event(1));
		synchronized (correlator) {
			Thread.sleep(300); // the timer expires meanwhile and waits for the set
			// The set completes while the expiry waits, so the expiry that follows must not add an
			// INCOMPLETE state.
			host.raise(event(2));
			host.raise(event(3));
		}
		Thread.sleep(100);
		assertEquals(List.of("MODIFIED", "MODIFIED", "COMPLETE"), states());
	}

	@Test
	void bigDecimalKeepsTheFractionOfAFloatOrDouble() throws Exception {
		EventCorrelator correlator = (EventCorrelator) host.deploy(configure()).getService();
		// MatchingRule is an inner class, so it needs the deployed correlator as its enclosing
		// instance.
		EventCorrelator.MatchingRule rule = correlator.new MatchingRule();
		// If the fraction were dropped, 1.5f would become 1 and EQUALS would fail; for MORE, 1.5
		// against 1.2 would become 1 against 1 and fail too.
		assertTrue(rule.checkCondition(EventCorrelator.ExpressionOperator.EQUALS, new BigDecimal("1.5"), 1.5f));
		assertTrue(rule.checkCondition(EventCorrelator.ExpressionOperator.MORE, new BigDecimal("1.5"), 1.2d));
	}

	@Test
	void exceptionIdIsForwardedThenCancelsTheSet() throws Exception {
		// INFINITE_WAIT keeps any timer out of the way; exceptions[0] makes the correlator take
		// FabricEventException ids.
		host.deploy(configure("matching.strategy=INFINITE_WAIT", "exceptions[0]=" + FabricEventException.EXCEPTION_ID));
		host.raise(event(1));
		host.raise(new FabricEventException("upstream failed"));
		host.raise(new FabricEventException("upstream failed again"));

		// The first exception cancels the partial set, giving INCOMPLETE; the second finds the set
		// already empty, giving NULL.
		assertEquals(List.of("MODIFIED", "INCOMPLETE", "NULL"), states());
		// Records of kind "event" with the exception's id: two, one for each exception raised.
		assertEquals(2, host.getRaised().stream()
				.filter(r -> r.kind.equals("event") && r.datagram.getEventId().equals(FabricEventException.EXCEPTION_ID)).count());
	}

	@Test
	void failingRuleRaises6000AndRejectsTheEvent() throws Exception {
		host.deploy(configure());
		// LongProperty=5 replaces the default "123", so a default rule fails: error 6000 and no
		// set state at all.
		host.raise(event(1, "LongProperty=5"));
		assertTrue(exceptionCodes().contains(6000));
		assertEquals(List.of(), states());
	}

	@Test
	void undottedValueIsComparedAndMissingPropertyFailsTheMatch() throws Exception {
		// The empty matching.rules entry is followed by two indexed rules used in this test: one
		// compares Flag with the undotted value true, the other only names Region.
		host.deploy(configure("matching.strategy=INFINITE_WAIT", "matching.rules=",
				"matching.rules[0]=match on property (Flag == true)", "matching.rules[1]=match on property (Region)"));
		host.raise(event(1, "Flag=true", "Region=EU"));
		// Flag=false fails the first rule, giving the first 6000; the same id sent again with
		// Flag=true is accepted.
		host.raise(event(2, "Flag=false", "Region=EU"));
		host.raise(event(2, "Flag=true", "Region=EU"));
		assertEquals(List.of("MODIFIED", "MODIFIED"), states());
		assertEquals(List.of(6000), exceptionCodes());
		// With no Region property the match fails, so a second 6000 is raised and the set is
		// unchanged.
		host.raise(event(3, "Flag=true"));
		assertEquals(List.of(6000, 6000), exceptionCodes());
		host.raise(event(3, "Flag=true", "Region=EU"));
		assertEquals(List.of("MODIFIED", "MODIFIED", "COMPLETE"), states());
	}

	@Test
	void identityRuleComparesEventsWithoutAGroupId() throws Exception {
		// The only rule compares eventGroupId: events 1 and 2 have none and match each other,
		// while event 3 with group "g" differs and raises 6000.
		host.deploy(configure("matching.strategy=INFINITE_WAIT", "matching.rules=", "matching.rules[0]=match on identity (eventGroupId)"));
		host.raise(event(1));
		host.raise(event(2));
		MapEvent grouped = event(3);
		grouped.setEventGroupId("g");
		host.raise(grouped);
		assertEquals(List.of("MODIFIED", "MODIFIED"), states());
		assertEquals(List.of(6000), exceptionCodes());
	}

	@Test
	void selectorFiltersWhatTheConsumerTakes() throws Exception {
		// The selector after "when" limits which event.test1 events the consumer takes; the US
		// event leaves no state.
		host.deploy(configure("events[0]=event.test1 when Region = 'EU'"));
		host.raise(event(1, "Region=US"));
		assertEquals(List.of(), states());
		host.raise(event(1, "Region=EU"));
		assertEquals(List.of("MODIFIED"), states());
	}

	@Test
	void asyncConsumersDeliverOnTheirOwnThreads() throws Exception {
		ServiceConfigurationObject sco = configure("matching.strategy=INFINITE_WAIT");
		// With ASYNC, delivery happens on other threads; awaitStates after each raise keeps the
		// three events in order.
		sco.setInvokeMode(InvokeMode.ASYNC);
		host.deploy(sco);
		for (int n = 1; n <= 3; n++) {
			host.raise(event(n));
			awaitStates(n);
		}
		assertEquals(List.of("MODIFIED", "MODIFIED", "COMPLETE"), states());
	}

	@Test
	void showEventSetListsTheHeldIds() throws Exception {
		host.deploy(configure());
		host.raise(event(2));
		RuntimeContext runtime = RuntimeContext.getInstance();
		// The statement is matched regardless of case and the double space; held ids show x, the
		// others -.
		assertEquals("event.test1=- event.test2=x event.test3=-", rows(runtime.executeStatement("SHOW  event set")));
		// An unknown SHOW target gives a response that is not OK.
		assertFalse(runtime.executeStatement("show nothing").isOK());

		host.shutdown();
		ServiceHost later = new ServiceHost();
		later.raise(event(1));
		later.shutdown();
		// The only record is the test's own raise: once undeployed, the correlator passes nothing
		// through and raises no state.
		assertEquals(1, later.getRaised().size(), "an undeployed correlator consumes nothing");
	}
}
