/*
 * Drives the database event sink through ServiceHost against in-memory H2 and Derby databases,
 * with Db writing JDBC factory files and SQL objects into a temporary repository. setUp runs once
 * for the class: it creates schema S with tables T and U and writes an initSql batch that sets the
 * schema, so the sink's unqualified names T and U resolve only after its session SQL has run. Each
 * test deploys the sink with overrides, sends a request to one named operation and checks the
 * result, info and exception events in the host's record. Direct checks through Db use the
 * qualified name S.U because those connections skip the session SQL.
 */
package com.alvitra.service.dbms;

import static com.alvitra.service.dbms.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.dbms.evSink.DatabaseEventSink;

/** Public, so that Derby can call the procedure below. */
public class DatabaseEventSinkTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the tables made
	 * in setUp survive for every test.
	 */
	private static final String H2 = "jdbc:h2:mem:sink;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

	/**
	 * Static, so one directory serves the whole class and already exists when setUp runs.
	 */
	@TempDir
	static Path repo;

	private final ServiceHost host = new ServiceHost();

	@BeforeAll
	static void setUp() throws Exception {
		factory(repo, "h2", H2);
		// T holds (1,'a'), (2,'b') and (3,'a'); U starts empty.
		exec(H2, "CREATE SCHEMA S", "CREATE TABLE S.T(id INT PRIMARY KEY, name VARCHAR(20))", "CREATE TABLE S.U(v INT)",
				"INSERT INTO S.T VALUES (1, 'a'), (2, 'b'), (3, 'a')");
		// T and U are found only once the session SQL has run
		object(repo, "initSql", batch(query("SET SCHEMA S")));
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	private ServiceContextImpl deploy(ServiceHost on, String... overrides) throws Exception {
		return on.deploy(ServiceHost.configure(DatabaseEventSink.class.getName(), overrides));
	}

	@Test
	void queryWithParametersAndMacrosAnswersRowsAndItsInfo() throws Exception {
		// The macro ${dbms.test.min} is filled from this system property: id > 1 with name 'a'
		// leaves only id 3.
		System.setProperty("dbms.test.min", "1");
		ServiceContextImpl ctx = deploy(host, "jdbc.factory=h2");
		host.send(ctx, "processQueryStatement", query("SELECT id, name FROM T WHERE id > ${dbms.test.min} AND name = ?", "name", "a"));

		RowSet rows = rows(raised(host, "event.sql.query.result").get(0));
		assertEquals(1, rows.getRowCount());
		rows.next();
		assertEquals(3, rows.getInt(1));
		String info = XSerializerFactory.getInstance().getDefaultSerializer().serialize(raised(host, "event.sql.info").get(0));
		// The info event carries the SQL with the macro and the parameter substituted, XML-escaped
		// by the serializer, so > becomes &gt; and quotes become &apos;.
		assertTrue(info.contains("WHERE id &gt; 1 AND name = &apos;a&apos;"), info);
	}

	/** A Derby procedure with two result sets: 1, then 2. */
	public static void two(ResultSet[] first, ResultSet[] second) throws SQLException {
		// Inside a Derby Java procedure, jdbc:default:connection is the caller's own connection;
		// each result set goes back through a one-element array.
		Connection c = DriverManager.getConnection("jdbc:default:connection");
		first[0] = c.createStatement().executeQuery("VALUES 1");
		second[0] = c.createStatement().executeQuery("VALUES 2");
	}

	@Test
	void severalResultSetsAnswerTheFirstOrTheLastByStrategy() throws Exception {
		// Keeps Derby's log file in the temporary directory.
		System.setProperty("derby.stream.error.file", repo.resolve("derby.log").toString());
		String derby = "jdbc:derby:memory:multi;create=true";
		factory(repo, "derby", derby);
		// DYNAMIC RESULT SETS 2 matches the two array parameters of two().
		exec(derby, "CREATE PROCEDURE TWO() PARAMETER STYLE JAVA READS SQL DATA DYNAMIC RESULT SETS 2 LANGUAGE JAVA EXTERNAL NAME '"
				+ getClass().getName() + ".two'");
		for (String strategy : new String[] { "USE_FIRST", "USE_LAST" }) {
			// Each strategy gets its own host, so the two result events are never mixed up; the
			// finally block shuts it down even if an assertion fails.
			ServiceHost own = new ServiceHost();
			try {
				ServiceContextImpl ctx = deploy(own, "jdbc.factory=derby", "init.session.sql=none", "multi.row.set.strategy=" + strategy);
				own.send(ctx, "processQueryStatement", query("{call TWO()}"));
				RowSet rows = rows(raised(own, "event.sql.query.result").get(0));
				rows.next();
				// USE_FIRST must answer the first set, 1; USE_LAST the second, 2.
				assertEquals(strategy.equals("USE_FIRST") ? 1 : 2, rows.getInt(1), strategy);
			} finally {
				own.shutdown();
			}
		}
	}

	@Test
	void batchAnswersItsReturnCodeAndAFailingOneRollsBack() throws Exception {
		ServiceContextImpl ctx = deploy(host, "jdbc.factory=h2");
		// Values are given as Integer 1 and String "2"; both end up as rows in U.
		host.send(ctx, "processQueryBatch", batch(query("INSERT INTO U VALUES (?)", "v", 1), query("INSERT INTO U VALUES (?)", "v", "2"),
				query("INSERT INTO U VALUES (3)")));
		RowSet result = rows(raised(host, "event.sql.query.batch.result").get(0));
		assertTrue(result.getRowMetaData().hasReturnCode());
		// Three statements give return code 3, no rows and three info events.
		assertEquals(3, result.getReturnCodeValue());
		assertEquals(0, result.getRowCount());
		assertEquals(3, raised(host, "event.sql.info").size());

		// The second batch inserts 4 and then fails on a missing table; 42S02 is the standard
		// SQLSTATE for a table that does not exist, and U still holding only 1, 2, 3 shows that
		// the 4 was rolled back.
		host.send(ctx, "processQueryBatch", batch(query("INSERT INTO U VALUES (4)"), query("INSERT INTO MISSING VALUES (1)")));
		DatabaseSQLException failure = (DatabaseSQLException) raised(host, DatabaseSQLException.EXCEPTION_ID).get(0);
		assertEquals("42S02", failure.getSQLState());
		assertEquals(List.of(1, 2, 3), column(H2, "SELECT v FROM S.U ORDER BY v"));
	}

	@Test
	void staticQueryRunsOnARowSetRequestButNotInDynamicMode() throws Exception {
		// The static query object must exist before the deployment that reads it.
		object(repo, "staticSql", query("SELECT COUNT(*) FROM T"));
		ServiceContextImpl ctx = deploy(host, "jdbc.factory=h2", "dynamic.sql.mode=false");
		// The second deployment, in dynamic mode, also gets the request and raises the single
		// failure checked below.
		deploy(host, "jdbc.factory=h2"); // dynamic: it gets the same request
		host.send(ctx, "executeStaticQuery", new RowSet());

		RowSet count = rows(raised(host, "event.static.query.result").get(0));
		count.next();
		assertEquals(3, count.getInt(1));
		List<ImmutableEventDatagram> failures = raised(host, ServiceFrameworkException.EXCEPTION_ID);
		assertEquals(1, failures.size());
		assertTrue(((ServiceFrameworkException) failures.get(0)).getErrorMessage().contains("Static query is null"));
	}

	@Test
	void unreachableDatabaseRefusesTheRequestWith1000() throws Exception {
		int port;
		// Binding port 0 picks a free loopback port; closing it at once leaves that port with no
		// listener for the factory URL.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		factory(repo, "down", "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:x");
		ServiceContextImpl ctx = deploy(host, "jdbc.factory=down");
		host.send(ctx, "processQueryStatement", query("SELECT 1"));

		List<ImmutableEventDatagram> failures = raised(host, DatabaseSQLException.EXCEPTION_ID);
		// The last failure recorded must carry error code 1000, and no result event is raised.
		assertEquals(1000, ((DatabaseSQLException) failures.get(failures.size() - 1)).getErrorCode());
		assertTrue(raised(host, "event.sql.query.result").isEmpty());
	}
}
