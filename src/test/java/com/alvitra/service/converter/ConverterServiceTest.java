/*
 * Checks ConverterService with three plugins: file metadata to an SQL query, XML object to an SQL
 * query, and a row-set cell to an XML event. Once per class, the repository gets plugin
 * descriptors and two SQL queries, and alvitra.repository is pointed at it. Each test deploys the
 * service on ServiceHost with "converter.plugin=name" plus typed parameters, sends an object to
 * "convert", and reads the last datagram the host raised. The host is shut down after every test.
 */
package com.alvitra.service.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

class ConverterServiceTest {

	@TempDir
	static Path repo;

	private final ServiceHost host = new ServiceHost();

	/** The POJO an XMLEvent carries for XmlToSQLQuery. */
	public static class Order {
		/**
		 * id comes from an XML attribute, and note and other come from child elements, as
		 * configured through custom.classes.list.
		 */
		String id;
		String note;
		String other;
	}

	@BeforeAll
	static void repository() throws Exception {
		System.setProperty("alvitra.repository", repo.toString());
		// The names "files", "xml" and "rows" later passed to deploy match these descriptor paths
		// under "converter".
		plugin("converter/files", "plugins.FileObjectToSQLQuery");
		plugin("converter/xml", "plugins.XmlToSQLQuery");
		plugin("converter/rows", "plugins.RowSetRecordToXml");
		// ORDERS has a script and parameters EVENT_ID and STORE_NUM. NOTES has no script and
		// parameters id and note.
		query("ORDERS", "<sqlScript>SELECT 1</sqlScript>", "EVENT_ID", "STORE_NUM");
		query("NOTES", "", "id", "note");
		// Gives note a stored value "old", so the XML test can show that an empty note element
		// clears it.
		Files.writeString(repo.resolve("NOTES.xml"), Files.readString(repo.resolve("NOTES.xml"))
				.replace("<name>note</name>", "<name>note</name><value class=\"string\">old</value>"));
	}

	static void plugin(String path, String className) throws Exception {
		Files.createDirectories(repo.resolve(path).getParent());
		// The descriptor's root element is the ConverterPlugin class name, and pluginClass names
		// the plugin implementation.
		Files.writeString(repo.resolve(path + ".xml"), "<" + ConverterPlugin.class.getName() + "><pluginClass>"
				+ "com.alvitra.service.converter." + className + "</pluginClass></" + ConverterPlugin.class.getName() + ">");
	}

	static void query(String name, String script, String... parameters) throws Exception {
		// The script string is inserted as raw markup before the parameter list, so an empty
		// script leaves it out.
		StringBuilder xml = new StringBuilder("<com.alvitra.sdo.sql.SQLQuery>" + script + "<parameters><list>");
		for (String p : parameters) {
			xml.append("<com.alvitra.sdo.sql.SQLQueryParameter><name>").append(p).append("</name></com.alvitra.sdo.sql.SQLQueryParameter>");
		}
		Files.writeString(repo.resolve(name + ".xml"), xml.append("</list></parameters></com.alvitra.sdo.sql.SQLQuery>"));
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	private ServiceContextImpl deploy(String plugin, String... overrides) throws Exception {
		String[] all = new String[overrides.length + 1];
		// The plugin name comes first. Overrides follow in the form "name:TYPE=value".
		all[0] = "converter.plugin=" + plugin;
		System.arraycopy(overrides, 0, all, 1, overrides.length);
		return host.deploy(ServiceHost.configure(ConverterService.class.getName(), all));
	}

	private ImmutableEventDatagram last() {
		return host.getRaised().get(host.getRaised().size() - 1).datagram;
	}

	private static String xml(Object o) throws Exception {
		return XSerializerFactory.getInstance().getDefaultSerializer().serialize(o);
	}

	@Test
	void fileNameFillsTheTokensOfAClonedQuery() throws Exception {
		// For "375_003_12072015.txt" the groups are 375, 003 and 12072015. Only two token names
		// are given, so EVENT_ID gets "375" and STORE_NUM gets "003".
		ServiceContextImpl ctx = deploy("files", "sql.query:OBJECT=ORDERS", "file.name.pattern:STRING=([0-9]+)_([0-9]+)_(.*)\\.txt",
				"token.name.list:STRING=EVENT_ID,STORE_NUM");
		host.send(ctx, "convert", new FileMetaInfo(repo.resolve("375_003_12072015.txt").toFile()));
		Object first = ((DataEvent) last()).getData();
		host.send(ctx, "convert", new FileMetaInfo(repo.resolve("098_500_14080912.txt").toFile()));
		assertEquals("event.conversion.result", last().getEventId());
		// first is checked after the second send and still holds 375 and 003, so each file fills
		// its own copy of the query rather than the shared one.
		assertTrue(xml(first).matches("(?s).*EVENT_ID</name>\\s*<value class=\"string\">375<.*STORE_NUM</name>\\s*<value class=\"string\">003<.*"), xml(first));
		assertTrue(xml(((DataEvent) last()).getData()).contains(">098<"));

		// "orders.csv" does not match the pattern. The failure is raised as
		// SemanticMapperException with code 3013 and event id "exception.omf.SemanticMapper".
		host.send(ctx, "convert", new FileMetaInfo(repo.resolve("orders.csv").toFile()));
		SemanticMapperException error = (SemanticMapperException) last();
		assertEquals(3013, error.getErrorCode());
		assertEquals("exception.omf.SemanticMapper", error.getEventId());
	}

	@Test
	void xmlObjectFieldsFillTheQueryParameters() throws Exception {
		// custom.classes.list: Order's id field is read from an XML attribute
		ServiceContextImpl ctx = deploy("xml", "sql.query:OBJECT=NOTES", "null.handling.strategy:STRING=EMPTY_STRING",
				"custom.classes.list:LIST[" + Order.class.getName() + "]=id");

		XMLEvent event = new XMLEvent();
		event.setXML("<com.alvitra.service.converter.ConverterServiceTest_-Order id=\"7\"><note></note><other>x</other>"
				+ "</com.alvitra.service.converter.ConverterServiceTest_-Order>");
		host.send(ctx, "convert", event);
		String result = xml(((DataEvent) last()).getData());
		assertTrue(result.contains("<value class=\"string\">7</value>"), result);
		// Splitting on "<value" and subtracting one counts the value elements. Exactly 1 means
		// only id's "7" is left, so the empty note replaced the stored "old".
		assertEquals(1, result.split("<value").length - 1, "the empty note is set to null: " + result);
	}

	@Test
	void rowSetCellBecomesAnXmlEvent() throws Exception {
		// Indexes start at 1: row 2 and column 2 pick "<b>2</b>" out of the two rows.
		ServiceContextImpl ctx = deploy("rows", "row.index:STRING=2", "column.index:STRING=2");
		RowMetaData meta = new RowMetaData();
		meta.addColumn("ID", SQLType.STRING);
		meta.addColumn("DOC", SQLType.STRING);
		RowSet rows = new RowSet(meta);
		rows.addToRowSet(new Object[] {"1", "<a/>"});
		rows.addToRowSet(new Object[] {"2", "<b>2</b>"});
		host.send(ctx, "convert", rows);
		assertEquals("<b>2</b>", ((XMLEvent) last()).getXML());
		assertEquals("event.conversion.result", last().getEventId());
	}

	@Test
	void pluginInitFailuresLeaveTheServiceSuspectButStartable() throws Exception {
		// An absent plugin leaves the service deployed but suspect. Messages sent to it come back
		// as error 3013.
		ServiceContextImpl missing = deploy("absent");
		assertTrue(missing.getSuspectReason().contains("Unable to initialize service"));
		host.send(missing, "convert", "anything");
		assertEquals(3013, ((SemanticMapperException) last()).getErrorCode());
		// A row plugin without a column index, and a file plugin without a token name list, both
		// make deploy mark the service suspect.
		assertTrue(deploy("rows", "row.index:STRING=1").getSuspectReason().contains("Column number should be specified"));
		assertTrue(deploy("files", "sql.query:OBJECT=ORDERS", "file.name.pattern:STRING=x").getSuspectReason()
				.contains("Token name list parameter"));
	}
}
