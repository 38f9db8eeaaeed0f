/*
 * Checks the mail templates that turn a source event into an HTML MailEvent. Each template gets
 * its event, a comma-separated recipient string and an environment type, and then fills a fresh
 * MailEvent. The first test deploys a MailSender on a ServiceHost only to get a component name for
 * the exception's event source, and it also checks the image attachment and the missing-recipient
 * failure. The second test runs one template for each kind of event and checks the subject and
 * parts of the body. The host is shut down after each test.
 */
package com.alvitra.service.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessStateChange;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.BlockedThreadAdvisory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.mail.sender.MailSender;

class MailTemplatesTest {

	/**
	 * JUnit gives each test a new directory, used here for the image file that the exception mail
	 * attaches.
	 */
	@TempDir
	Path dir;

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * Sets the event, the recipients and the environment, then fills the MailEvent. The assertions
	 * expect the environment as the subject prefix, as in "TEST: [Exception] Client Error", and
	 * the string split at the comma into two To entries.
	 */
	private static <T extends ImmutableEventDatagram> MailEvent fill(AbstractAlvitraMail<T> mail, T event) throws Exception {
		mail.setSourceEvent(event);
		mail.setRecipients("ops@localhost,dev@localhost");
		mail.setEnvironmentType("TEST");
		return mail.fillMailEvent(new MailEvent());
	}

	/**
	 * Compares the subject exactly but the body only by substring, so each row only has to occur
	 * somewhere in the HTML. On failure the message shows the whole body.
	 */
	private static void assertMail(MailEvent mail, String subject, String... rows) {
		assertEquals(subject, mail.getSubject());
		for (String row : rows) assertTrue(mail.getBody().contains(row), row + " in " + mail.getBody());
	}

	@Test
	void exceptionMailNamesTheSourceComponentAndAttachesTheImage() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(MailSender.class.getName(), "smtp.server.name=localhost",
				"reply.to.address=noreply@localhost"));
		// The angle brackets in this message are expected back escaped as &lt;1&gt;, and the
		// cause's message "inner" is expected under the linked error row.
		ClientException error = new ClientException(1000, "boom <1>", new IllegalStateException("inner"), Severity.SEVERE);
		error.setConnectionName("SMTP");
		// The event source carries the deployed component's name as UTF-8 bytes, and the Component
		// Full Name row must show that name decoded.
		error.setEventSource(ctx.getName().getBytes(StandardCharsets.UTF_8));
		// Three bytes are enough, because only the attachment's file name and content id and the
		// cid:imagecid reference in the body are checked.
		Path image = Files.write(dir.resolve("logo.gif"), new byte[] { 'G', 'I', 'F' });
		ExceptionMail template = new ExceptionMail();
		template.setImagePath(image.toString());

		MailEvent mail = fill(template, error);
		assertMail(mail, "TEST: [Exception] Client Error", "<b><p>Client Error</p></b>", "Component Full Name</b></nobr></p></td>\n"
				+ "<td style='background-color:#C0C0C0;color:black'><p>" + ctx.getName() + "</p>", "Connection URL",
				"SMTP", "Error Code", "boom &lt;1&gt;", "Error Message (linked)", "inner", "cid:imagecid");
		assertEquals(List.of("ops@localhost", "dev@localhost"), mail.getTo());
		assertEquals("text/html", mail.getContentType());
		assertEquals("logo.gif", mail.getAttachment(0).getName());
		assertEquals("imagecid", mail.getAttachment(0).getContentId());

		// A template that has a source event but no recipients must fail in fillMailEvent with
		// exactly this message.
		ExceptionMail noRecipients = new ExceptionMail();
		noRecipients.setSourceEvent(error);
		assertEquals("Recipients not set.", assertThrows(Exception.class, () -> noRecipients.fillMailEvent(new MailEvent()))
				.getMessage());
	}

	@Test
	void eachTemplateFillsItsSubjectAndRows() throws Exception {
		// The connection name orders.JDBC.OrdersDb is expected to appear split into the factory
		// type JDBC and the name OrdersDb, and the SQL state 23505 appears as well.
		DatabaseSQLException sql = new DatabaseSQLException(17, "insert failed", new SQLException("dup", "23505", 1));
		sql.setConnectionName("orders.JDBC.OrdersDb");
		assertMail(fill(new DatabaseSQLExceptionMail(), sql), "TEST: [Exception] Database SQL Error",
				"Connection Factory Type", "JDBC", "OrdersDb", "23505", "insert failed", "Unknown");

		// The CLOSED state must be rendered in red, next to the URL and the reason text.
		ConnectionStateChangeAdvisory closed = new ConnectionStateChangeAdvisory(ConnectionState.CLOSED, "ftp", "ftp://h", "lost");
		assertMail(fill(new ConnectionStateChangeMail(), closed), "TEST: [Advisory] Connection State Change Notification",
				"ftp://h", "color:red'>CLOSED", "lost");

		StackTraceElement[] trace = { new StackTraceElement("a.B", "run", "B.java", 7) };
		// Thread ids appear in parentheses after the row titles, and the frame is shown as
		// StackTraceElement prints it, a.B.run(B.java:7). The blocking thread's trace is null
		// here.
		assertMail(fill(new BlockedThreadMail(), new BlockedThreadAdvisory(11, trace, 12, null)),
				"TEST: [Advisory] Blocked Thread Advisory", "Blocked Thread (11)", "a.B.run(B.java:7)", "Blocked By Thread (12)");
		assertMail(fill(new ThreadDeadlockMail(), new ThreadDeadlockAdvisory(1, trace, 2, trace)),
				"TEST: [Advisory] Thread Deadlock Advisory", "First Thread (1)", "Second Thread (2)");

		// The advisory named qspace.ProcessQueue.Suspended for queue orders must produce the line
		// "Process Suspended:" with the queue name in bold.
		StateAdvisory suspended = new StateAdvisory("qspace.ProcessQueue.Suspended", "orders", Map.of());
		assertMail(fill(new ProcessQueueStateAdvisoryMail(), suspended), "TEST: [Advisory] Process Queue State Changed",
				"Process Suspended: <b>orders</b>");

		// The group id "q 1" is expected verbatim in the subject and body but form-encoded as q+1
		// in the link, which adds action, processType and processId to the configured
		// retry/discard URL.
		DataEvent change = new DataEvent();
		change.setEventGroupId("q 1");
		change.setData(new ProcessStateChange("q 1", "7", "UNDELIVERED"));
		ProcessStateChangeMail processMail = new ProcessStateChangeMail();
		processMail.setRetryDiscardUrl("http://h/r");
		assertMail(fill(processMail, change), "TEST: [Advisory] Process State Changed for 'q 1' queue.",
				"<p>Process State Changed for 'q 1' queue.</p><p>Process: q 1</p><p>ProcessId: 7</p>", "http://h/r?action=retry&processType=q+1&processId=7",
				"action=discard", "automatically re-start");

		// One VARCHAR column with the single value <x>, which must come out escaped in a centered
		// cell. The subject level Report replaces the bracketed tag that the other subjects show.
		RowMetaData columns = new RowMetaData();
		columns.addColumn("Name", Types.VARCHAR);
		RowSet rows = new RowSet(columns);
		rows.addToRowSet(new Object[] { "<x>" });
		DataEvent table = new DataEvent();
		table.setData(rows);
		RowSetMail rowSetMail = new RowSetMail();
		rowSetMail.setSubjectLevel("Report");
		rowSetMail.setSubject("Rows");
		assertMail(fill(rowSetMail, table), "TEST: [Report] Rows", "<th>Name</th>", "<td align='center'>&lt;x&gt;</td>");
	}
}
