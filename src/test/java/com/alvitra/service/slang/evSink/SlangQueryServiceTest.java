/*
 * Deploys SlangQueryService with its operations list set through indexed overrides, triggers
 * executeStaticScript or executeScript, and reads the host's raised list in order. Answers are
 * DataEvents carrying a RowSet; failures are ServiceFrameworkException events with code 6000. The
 * tests cover bracket-quoted names and doubled quotes, emptying the default list, state kept
 * between runs on one context, and a script that stops at its first failing statement.
 */
package com.alvitra.service.slang.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;

class SlangQueryServiceTest {

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * Each operation becomes operations[i]=text. With none given, the service keeps its default
	 * operations, which the default-operations test relies on.
	 */
	private ServiceContextImpl deploy(String... operations) throws Exception {
		String[] overrides = new String[operations.length];
		for (int i = 0; i < operations.length; i++)
			overrides[i] = "operations[" + i + "]=" + operations[i];
		return host.deploy(ServiceHost.configure(SlangQueryService.class.getName(), overrides));
	}

	/**
	 * Checks the event id at that index and casts its payload to RowSet; a failure event at that
	 * index would fail the cast instead.
	 */
	private RowSet answer(int index, String eventId) throws Exception {
		DataEvent event = (DataEvent) host.getRaised().get(index).datagram;
		assertEquals(eventId, event.getEventId());
		return (RowSet) event.getData();
	}

	@Test
	void staticOperationsAnswerTheSelectedRows() throws Exception {
		// Both inserts reach one table, once by its short name after use and once qualified as
		// [SHOP].[Orders]. In the second value a doubled quote and brackets sit inside a string
		// literal, and they must come back as plain text.
		ServiceContextImpl ctx = deploy("use TSPACE.SHOP", "create table Orders (Id int, Item string)",
				"insert into [Orders] values (1, 'tea')", "insert into [SHOP].[Orders] values (2, 'it''s [not] a name')",
				"select Id, Item from [SHOP].[Orders] order by Id");
		host.send(ctx, "executeStaticScript", "go");

		RowSet rows = answer(0, "event.slang.static.script.result");
		assertEquals(List.of("Id", "Item"), Arrays.asList(rows.getRowMetaData().getColumnNames()));
		assertEquals(2, rows.getRowCount());
		// The rows are ordered by Id, so index 1 is the row with Id 2.
		assertArrayEquals(new Object[] { 2, "it's [not] a name" }, rows.getData().get(1));
	}

	@Test
	void anEmptiedListRunsOnlyTheGivenOperation() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(SlangQueryService.class.getName(),
				"operations=", "operations[0]=select 40 + 2 as Answer"));
		host.send(ctx, "executeStaticScript", "go");
		// 40 + 2 must evaluate to 42; reading it through Number leaves the exact numeric type
		// open.
		assertEquals(42, ((Number) answer(0, "event.slang.static.script.result").getData().get(0)[0]).intValue());
	}

	@Test
	void defaultOperationsAnswerOkThenFailWith6000OnceTheTableExists() throws Exception {
		// The default operations create TestTable and answer a single OK row in a Response column.
		ServiceContextImpl ctx = deploy();
		host.send(ctx, "executeStaticScript", "go");
		RowSet ok = answer(0, "event.slang.static.script.result");
		assertEquals("Response", ok.getRowMetaData().getColumnNames()[0]);
		assertArrayEquals(new Object[] { "OK" }, ok.getData().get(0));

		// A second run on the same context tries to create TestTable again and fails with 6000
		// naming it, so table state outlives one run.
		host.send(ctx, "executeStaticScript", "again");
		ServiceFrameworkException e = (ServiceFrameworkException) host.getRaised().get(1).datagram;
		assertEquals(6000, e.getErrorCode());
		assertTrue(e.getMessage().contains("TestTable"), e.getMessage());
	}

	@Test
	void scriptIsSplitOnSemicolonsAndAFailureEndsIt() throws Exception {
		ServiceContextImpl ctx = deploy();
		host.send(ctx, "executeScript", "use TSPACE.SHOP; create table Tea (Id int); select 40 + 2 as Answer;");
		// The first raised event already carries the select's 42, and the later size check of 2
		// shows this script raised exactly one event. So use, create and the empty piece after the
		// final semicolon raise nothing.
		assertEquals(42, ((Number) answer(0, "event.slang.script.result").getData().get(0)[0]).intValue());

		host.send(ctx, "executeScript", "select 1 from [Missing]; select 2");
		// The select from [Missing] fails with 6000, and the raised count staying at 2 shows that
		// select 2 never ran.
		assertEquals(6000, ((ServiceFrameworkException) host.getRaised().get(1).datagram).getErrorCode());
		assertEquals(2, host.getRaised().size());
	}
}
