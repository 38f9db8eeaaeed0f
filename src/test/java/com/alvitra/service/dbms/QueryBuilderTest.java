/*
 * Runs QueryBuilder's main as a command-line tool against an H2 TCP server on loopback and checks
 * what it prints. start launches the server on a free port and creates a table and a function
 * alias in database shop; args builds the full argument list; run captures System.out while main
 * runs and restores it afterwards. The error test runs main in a child JVM for the case that ends
 * the process with exit status 1.
 */
package com.alvitra.service.dbms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QueryBuilder against an H2 TCP server on loopback, reached through the SQL Server driver stand-in. */
class QueryBuilderTest {

	@TempDir
	static Path dir;

	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, and -ifNotExists lets the first remote connection create shop
		// under the temporary directory.
		server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.toString(), "-ifNotExists").start();
		Db.exec("jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/shop;MODE=MSSQLServer",
				"CREATE TABLE dbo_t(id INT PRIMARY KEY, name VARCHAR(20))", "CREATE ALIAS MAXOF FOR 'java.lang.Math.max(int,int)'");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static String[] args(String queryType, String nameFlag, String name) {
		// Fourteen elements; the last two are the name flag and the table or procedure name.
		return new String[] { "-server", "127.0.0.1", "-port", String.valueOf(server.getPort()), "-db", "shop", "-user", "sa",
				"-pwd", "", "-queryType", queryType, nameFlag, name };
	}

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints is already in bytes when it returns.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			QueryBuilder.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void eachQueryTypePrintsItsQueryForTheTableOrProcedure() {
		// Names are printed upper-case, columns come in table order, and the key ID goes in the
		// WHERE clause; CALL gets a ?= return placeholder and one ? for each argument.
		String[][] cases = { { "SELECT", "-table", "dbo_t", "SELECT ID, NAME FROM DBO_T WHERE ID = ?" },
				{ "INSERT", "-table", "dbo_t", "INSERT INTO DBO_T (ID, NAME) VALUES (?, ?)" },
				{ "UPDATE", "-table", "dbo_t", "UPDATE DBO_T SET NAME = ? WHERE ID = ?" },
				{ "DELETE", "-table", "dbo_t", "DELETE FROM DBO_T WHERE ID = ?" },
				{ "CALL", "-procName", "maxof", "{?=call MAXOF(?, ?)}" } };
		for (String[] c : cases) {
			String out = run(args(c[0], c[1], c[2]));
			// The tenth argument, the empty password after -pwd, is printed as ****.
			assertTrue(out.contains("Parameter [10]=****\n"), out);
			assertTrue(out.contains("<SQLQuery>\n  <sqlScript>" + c[3] + "</sqlScript>"), out);
			assertFalse(out.contains("ERROR:"), out);
		}
	}

	@Test
	void argumentErrors() throws Exception {
		// The query type is case-sensitive: "select" fails Enum.valueOf, whose message begins "No
		// enum constant".
		assertTrue(run(args("select", "-table", "dbo_t")).contains("ERROR: No enum constant"));
		assertTrue(run(args("CALL", "-table", "dbo_t")).contains("ERROR: -procName parameter should be specified for 'CALL' query type."));

		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), QueryBuilder.class.getName()));
		// subList(0, 13) drops the table name, leaving -table without a value.
		command.addAll(List.of(args("SELECT", "-table", "dbo_t")).subList(0, 13));
		// Output and errors are merged into one stream, so the syntax text is found wherever it is
		// written.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Exit status 1, with the syntax help in the output.
		assertEquals(1, process.waitFor(), out);
		assertTrue(out.contains("Syntax:"), out);
	}
}
