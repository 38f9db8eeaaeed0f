/*
 * Tests the polling database event source against in-memory H2. setUp writes the factory and the
 * SQL objects once: a next-rowset query for the lowest pending outbox row, an acknowledge query
 * that marks a row done by its ID, session start and shutdown batches that write to audit, and
 * failing variants that refer to a table that does not exist. table() recreates outbox and empties
 * audit before each test, deploy puts the factory and short polling intervals ahead of each test's
 * overrides, and raisedRows turns every event.rowset into the list of its first-column values.
 */
package com.alvitra.service.dbms;

import static com.alvitra.service.dbms.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.dbms.evSource.DatabaseEventSource;
import com.alvitra.service.dbms.evSource.mod.SQLEventSource;
import com.alvitra.service.dbms.evSource.mod.SQLEventStreamSource;

class DatabaseEventSourceTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps this database alive across connections, so audit created in setUp
	 * lasts for every test.
	 */
	private static final String H2 = "jdbc:h2:mem:source;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

	@TempDir
	static Path repo;

	private final ServiceHost host = new ServiceHost();

	@BeforeAll
	static void setUp() throws Exception {
		factory(repo, "h2", H2);
		exec(H2, "CREATE TABLE audit(msg VARCHAR(20))");
		object(repo, "nextRowSetSql", query("SELECT TOP 1 id, payload FROM outbox WHERE done = 0 ORDER BY id"));
		// The ID parameter is left null here; the tests expect each acknowledged row to be marked
		// done, so its value is supplied at run time.
		object(repo, "ackSql", query("UPDATE outbox SET done = 1 WHERE id = ?", "ID", null));
		object(repo, "initSql", batch(query("INSERT INTO audit VALUES (?)", "msg", "start")));
		object(repo, "shutdownSql", batch(query("INSERT INTO audit VALUES ('stop')")));
		object(repo, "badStartup", batch(query("INSERT INTO missing VALUES ('start')")));
		// badShutdown first writes 'stop' and then fails, so the test can check that the first
		// insert is not committed.
		object(repo, "badShutdown", batch(query("INSERT INTO audit VALUES ('stop')"), query("INSERT INTO missing VALUES ('stop')")));
	}

	@BeforeEach
	void table() throws Exception {
		// outbox is rebuilt each time, so ids start fresh and done defaults to 0.
		exec(H2, "DROP TABLE IF EXISTS outbox", "CREATE TABLE outbox(id INT PRIMARY KEY, payload VARCHAR(20), done INT DEFAULT 0)",
				"DELETE FROM audit");
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	private void deploy(String... overrides) throws Exception {
		// The test's overrides are appended after these defaults.
		List<String> all = new ArrayList<>(List.of("jdbc.factory=h2", "polling.interval=20", "passive.polling.interval=50"));
		all.addAll(List.of(overrides));
		host.deploy(ServiceHost.configure(DatabaseEventSource.class.getName(), all.toArray(new String[0])));
	}

	private List<List<Object>> raisedRows() throws Exception {
		List<List<Object>> all = new ArrayList<>();
		for (ImmutableEventDatagram event : raised(host, "event.rowset")) {
			RowSet rows = rows(event);
			List<Object> ids = new ArrayList<>();
			while (rows.next()) ids.add(rows.getObject(1));
			all.add(ids);
		}
		return all;
	}

	@Test
	void newRowsAreRaisedOnceInOrderAndAcknowledged() throws Exception {
		deploy();
		exec(H2, "INSERT INTO outbox(id, payload) VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		// await gives up after 10 seconds; the extra 200 ms lets a duplicate raise show up before
		// the exact count is checked.
		await(() -> raised(host, "event.rowset").size() >= 3);
		Thread.sleep(200);

		// TOP 1 with ORDER BY id makes one event per row, in id order.
		assertEquals(List.of(List.of(1), List.of(2), List.of(3)), raisedRows());
		assertEquals(List.of(), column(H2, "SELECT id FROM outbox WHERE done = 0"));
		host.shutdown();
		// Only after shutdown does audit hold both the start and the stop row.
		assertEquals(List.of("start", "stop"), column(H2, "SELECT msg FROM audit"), "session start and shutdown SQL");
	}

	@Test
	void streamSourceRaisesAllPendingRowsInOneEvent() throws Exception {
		// MAX(id) OVER () puts the highest pending id on every row as LASTID; e.g. rows 1 to 3 all
		// get LASTID 3, and acknowledging "id <= 3" leaves row 4, inserted later, for the next
		// poll.
		object(repo, "streamSql", query("SELECT id, payload, MAX(id) OVER () AS LASTID FROM outbox WHERE done = 0 ORDER BY id"));
		object(repo, "streamAck", query("UPDATE outbox SET done = 1 WHERE done = 0 AND id <= ?", "LASTID", null));
		exec(H2, "INSERT INTO outbox(id, payload) VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		deploy("source.strategy.class=" + SQLEventStreamSource.class.getName(), "next.rowset.sql=streamSql", "acknowledge.sql=streamAck");
		await(() -> raised(host, "event.rowset").size() >= 1);
		exec(H2, "INSERT INTO outbox(id, payload) VALUES (4, 'd')");
		await(() -> raised(host, "event.rowset").size() >= 2);
		Thread.sleep(200);

		assertEquals(List.of(List.of(1, 2, 3), List.of(4)), raisedRows());
		assertEquals(List.of(), column(H2, "SELECT id FROM outbox WHERE done = 0"));
	}

	@ParameterizedTest
	@ValueSource(classes = { SQLEventSource.class, SQLEventStreamSource.class })
	void failedStartupScriptRaisesAndNothingIsPolled(Class<?> strategy) throws Exception {
		exec(H2, "INSERT INTO outbox(id, payload) VALUES (1, 'a')");
		deploy("source.strategy.class=" + strategy.getName(), "startup.sql=badStartup");
		// Waits until two DatabaseSQLExceptions are recorded before stopping the host.
		await(() -> raised(host, DatabaseSQLException.EXCEPTION_ID).size() >= 2);
		host.shutdown();

		assertEquals(List.of(), raisedRows());
		// H2 upper-cases the unquoted table name, hence MISSING in the message; row 1 stays
		// pending because nothing was polled.
		assertTrue(((DatabaseSQLException) raised(host, DatabaseSQLException.EXCEPTION_ID).get(0)).getErrorMessage().contains("MISSING"));
		assertEquals(List.of(1), column(H2, "SELECT id FROM outbox WHERE done = 0"));
	}

	@ParameterizedTest
	@ValueSource(classes = { SQLEventSource.class, SQLEventStreamSource.class })
	void failedShutdownScriptIsNotCommitted(Class<?> strategy) throws Exception {
		deploy("source.strategy.class=" + strategy.getName(), "shutdown.sql=badShutdown");
		// Waits until the start row is committed; a failing read counts as not yet.
		await(() -> {
			try {
				return !column(H2, "SELECT msg FROM audit").isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		host.shutdown();
		// 'stop' is absent, so the whole failing shutdown batch was rolled back.
		assertEquals(List.of("start"), column(H2, "SELECT msg FROM audit"));
	}

	@Test
	void failedAcknowledgeSuspendsTheSourceAndLeavesTheRow() throws Exception {
		// The acknowledge query targets a table that does not exist, so it fails after the row has
		// been raised.
		object(repo, "badAck", query("UPDATE missing SET done = 1 WHERE id = ?", "ID", null));
		deploy("acknowledge.sql=badAck");
		exec(H2, "INSERT INTO outbox(id, payload) VALUES (1, 'a')");
		await(() -> !raised(host, DatabaseSQLException.EXCEPTION_ID).isEmpty());
		Thread.sleep(200);

		// The row is raised once and exactly one failure follows in the next 200 ms, so the source
		// does not retry the row; the row stays pending.
		assertEquals(List.of(List.of(1)), raisedRows());
		List<ImmutableEventDatagram> failures = raised(host, DatabaseSQLException.EXCEPTION_ID);
		assertEquals(1, failures.size());
		assertTrue(((DatabaseSQLException) failures.get(0)).getErrorMessage().startsWith("[RowSet Acknowledge Query]"));
		assertEquals(List.of(1), column(H2, "SELECT id FROM outbox WHERE done = 0"));
	}
}
