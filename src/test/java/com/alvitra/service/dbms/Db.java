/*
 * Helpers shared by the DBMS tests: they write repository files, build SQL query objects, run SQL
 * directly over JDBC and read back the host's raised record. factory and object write files that
 * the runtime reads by name from the repository set in the alvitra.repository system property; the
 * objects are serialized with the same default XML serializer used elsewhere. exec and column open
 * their own connections, so they bypass any session SQL the services run. await is the polling
 * wait used by the asynchronous tests.
 */
package com.alvitra.service.dbms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryBatch;
import com.alvitra.sdo.sql.SQLQueryParameter;

/** Repository files, SQL objects and database checks for the DBMS tests. */
final class Db {
	private Db() {
	}

	/** Points the runtime at the repository and writes a JDBC factory file into it. */
	static void factory(Path repo, String name, String url) throws Exception {
		// The property is JVM-wide, so the last call sets the repository for every test running
		// after it.
		System.setProperty("alvitra.repository", repo.toString());
		Files.createDirectories(repo.resolve("factories"));
		// The factory file holds the URL, user sa, an empty password and a query timeout of 10.
		Files.writeString(repo.resolve("factories/" + name + ".properties"), "url=" + url + "\nuser=sa\npassword=\nquery.timeout=10\n");
	}

	/** Writes a repository object under /sql. */
	static void object(Path repo, String name, Object value) throws Exception {
		Files.createDirectories(repo.resolve("sql"));
		Files.writeString(repo.resolve("sql/" + name + ".xml"), XSerializerFactory.getInstance().getDefaultSerializer().serialize(value));
	}

	/** A query whose parameters are the name, value pairs given, in order. */
	static SQLQuery query(String sql, Object... namesAndValues) {
		SQLQuery query = new SQLQuery(sql, 0);
		// Arguments come in name, value pairs; an odd count throws at namesAndValues[i + 1].
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// The position i / 2 + 1 is 1-based, e.g. the third pair becomes parameter 3.
			query.getParameters().add(new SQLQueryParameter((String) namesAndValues[i], 0, null, true, null, namesAndValues[i + 1],
					0, 0, 0, false, false, i / 2 + 1, 0));
		}
		return query;
	}

	static SQLQueryBatch batch(SQLQuery... queries) {
		SQLQueryBatch batch = new SQLQueryBatch();
		for (SQLQuery query : queries) batch.addQuery(query);
		return batch;
	}

	static void exec(String url, String... sql) throws Exception {
		// A JDBC connection commits each statement by default, so the statements are visible to
		// other connections at once.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			for (String statement : sql) s.execute(statement);
		}
	}

	/** The first column of every row. */
	static List<Object> column(String url, String sql) throws Exception {
		List<Object> values = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) values.add(rs.getObject(1));
		}
		return values;
	}

	static List<ImmutableEventDatagram> raised(ServiceHost host, String eventId) {
		// Matches by event id only, whatever the record's kind.
		return host.getRaised().stream().map(r -> r.datagram).filter(d -> eventId.equals(d.getEventId())).collect(Collectors.toList());
	}

	static RowSet rows(ImmutableEventDatagram event) throws Exception {
		// Assumes a DataEvent whose data is a RowSet; anything else fails with a
		// ClassCastException.
		return (RowSet) ((DataEvent) event).getData();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms for up to 10 seconds and returns quietly on timeout, leaving the
		// caller's assertions to fail.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) Thread.sleep(20);
	}
}
