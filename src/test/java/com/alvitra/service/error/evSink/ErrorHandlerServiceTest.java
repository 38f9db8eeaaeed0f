/*
 * Tests the error handler service with converter plugins loaded by name from a temporary
 * repository. repository writes one handler file per plugin name, each naming the matching
 * ToEmailConverter class. handle deploys the service with that plugin, sends the failure in a
 * DataEvent to the handle operation, and returns the first event recorded after the send, checked
 * to be an HTML conversion result, or null when nothing was raised. assertRow then looks for one
 * label and value row of the HTML table in the mail body.
 */
package com.alvitra.service.error.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.service.converter.ConverterPlugin;

class ErrorHandlerServiceTest {

	@TempDir
	static Path repo;

	private final ServiceHost host = new ServiceHost();

	@BeforeAll
	static void repository() throws Exception {
		System.setProperty("alvitra.repository", repo.toString());
		Files.createDirectories(repo.resolve("handler"));
		for (String name : new String[] {"DatabaseError", "TransportError", "ProcessQueueAdvisory", "GeneralError"}) {
			// The root element is the ConverterPlugin class name, with the converter class as its
			// pluginClass child.
			Files.writeString(repo.resolve("handler/" + name + ".xml"), "<" + ConverterPlugin.class.getName() + "><pluginClass>"
					+ "com.alvitra.service.converter.plugins." + name + "ToEmailConverter</pluginClass></" + ConverterPlugin.class.getName() + ">");
		}
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/** Hands the failure to the service's plugin as the program does: a failure object on event.failure.object. */
	private MailEvent handle(String plugin, Object failure) throws Exception {
		// Each call deploys a new service on the same host, so a test that calls handle twice has
		// two deployments.
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(ErrorHandlerService.class.getName(), "plugin=" + plugin));
		DataEvent request = ServiceContextImpl.createDataEvent("event.failure.object");
		request.setData(failure);
		// Marking the record size first means only events raised for this request are read;
		// get(before) is the first of them.
		int before = host.getRaised().size();
		host.send(ctx, "handle", request);
		if (host.getRaised().size() == before) return null;
		MailEvent mail = (MailEvent) host.getRaised().get(before).datagram;
		assertEquals("event.conversion.result", mail.getEventId());
		assertEquals("text/html", mail.getContentType());
		return mail;
	}

	private static void assertRow(String body, String label, String value) {
		// (?s) lets . span lines; the label may be padded with &nbsp; and closed by </nobr>, and
		// the value cell may carry attributes. The value is itself a regex, so callers escape
		// parentheses and use .* for trailing text.
		assertTrue(body.matches("(?s).*<b>" + label + "(&nbsp;)*</b>(</nobr>)?</p></td><td[^>]*><p>" + value + "</p>.*"),
				label + "=" + value + " in " + body);
	}

	@Test
	void databaseErrorBecomesAnHtmlMailWithItsLinkedCauses() throws Exception {
		// The inner error holds SQLState 42000 and vendor code 102; the outer one, code 1000,
		// links to it.
		DatabaseSQLException inner = new DatabaseSQLException(new SQLException("Incorrect syntax near 'FORM'", "42000", 102));
		DatabaseSQLException error = new DatabaseSQLException(1000, "Statement <q1> failed", inner);
		// The dotted name is shown split into three rows: connection name main, factory type JDBC,
		// factory name orders.
		error.setConnectionName("main.JDBC.orders");
		error.setCorrelationId("c-1");
		String body = handle("DatabaseError", error).getBody();
		assertRow(body, "Connection Name", "main");
		assertRow(body, "Connection Factory Type", "JDBC");
		assertRow(body, "Connection Factory Name", "orders");
		assertRow(body, "Process Correlation ID", "c-1");
		// < and > in the message are HTML-escaped; .* allows for text after it.
		assertRow(body, "Error Message", "Statement &lt;q1&gt; failed.*");
		assertRow(body, "&nbsp;&nbsp;&nbsp;SQL State", "42000");
		// Linked rows are indented by three &nbsp;, and the apostrophe comes out as &#39;.
		assertRow(body, "&nbsp;&nbsp;&nbsp;Error Message \\(linked\\)", "Incorrect syntax near &#39;FORM&#39;");

		// A TransportException is not a database error, so this plugin raises nothing and handle
		// returns null.
		assertNull(handle("DatabaseError", new TransportException(1, "not a database error")));
	}

	@Test
	void transportErrorWithoutConnectionNameBecomesAnHtmlMail() throws Exception {
		String body = handle("TransportError", new TransportException(2001, "Connection refused")).getBody();
		// With no connection name the row shows N/A; severity comes out as SEVERE.
		assertRow(body, "Connection Name", "N/A");
		assertRow(body, "Error Code", "2001");
		assertRow(body, "Error Message", "Connection refused");
		assertRow(body, "Severity", "SEVERE");
	}

	@Test
	void exceptionWithoutCorrelationIdGetsItsExceptionName() throws Exception {
		String body = handle("GeneralError", new ServiceFrameworkException(6108, "Handler failed")).getBody();
		// The exception has no correlation id set, and its simple class name appears in the
		// Exception Name row.
		assertRow(body, "Exception Name", "ServiceFrameworkException");
	}

	@Test
	void suspendedProcessQueueBecomesAMailWithItsInlineImage() throws Exception {
		MailEvent mail = handle("ProcessQueueAdvisory",
				new StateAdvisory("qspace.ProcessQueue.Suspended", null, Map.of("collection", "Orders.Process")));
		// The body refers to the image by cid:img1, the content id carried by the first
		// attachment.
		assertTrue(mail.getBody().contains("<img src=\"cid:img1\""));
		assertTrue(mail.getBody().contains("Process Suspended : <b>Orders</b>"), mail.getBody());
		MailEvent.MailAttachment image = mail.getAttachment(0);
		assertEquals("<img1>", image.getContentId());
		assertEquals("rs_error.gif", image.getName());
		// The attachment's first six bytes, read with the default charset, must match the expected
		// text.
		assertEquals("GIF89a", new String(image.getData(), 0, 6));
	}
}
