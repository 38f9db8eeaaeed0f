/*
 * Runs MailSender on a ServiceHost against a GreenMail SMTP or SMTPS server on loopback, checking
 * what arrives and what the host raises. Each test starts its own server on a free port and
 * deploys with a fixed host name, port, reply-to address and start.tls.required=false, followed by
 * the test's overrides. Mails go in either as events sent to the sendMailFromEvent operation or
 * through direct sendMail calls on the deployed service. For the timeout case, a listening socket
 * that never answers takes the place of the server.
 */
package com.alvitra.service.mail.sender;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** MailSender through the host against an embedded SMTP(S) server on loopback. */
class MailSenderTest {

	private final ServiceHost host = new ServiceHost();
	private GreenMail mail;

	@AfterEach
	void tearDown() {
		host.shutdown();
		// The mail field stays null when a test never starts GreenMail, as in the timeout test.
		if (mail != null) mail.stop();
	}

	private int start(String protocol) {
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", protocol));
		mail.start();
		// Port 0 lets the server choose a free port, which is then read from the SMTP or the SMTPS
		// service to match the protocol.
		return "smtp".equals(protocol) ? mail.getSmtp().getPort() : mail.getSmtps().getPort();
	}

	private ServiceContextImpl deploy(int port, String... overrides) throws Exception {
		String[] all = new String[overrides.length + 4];
		all[0] = "smtp.server.name=localhost";
		all[1] = "smtp.server.port=" + port;
		all[2] = "reply.to.address=noreply@localhost";
		// STARTTLS is off for every deployment. The SMTPS test asks for a secure connection
		// through ssl.required instead.
		all[3] = "start.tls.required=false";
		System.arraycopy(overrides, 0, all, 4, overrides.length);
		return host.deploy(ServiceHost.configure(MailSender.class.getName(), all));
	}

	private static MailEvent mailEvent(String to, String subject) {
		MailEvent event = new MailEvent();
		event.setTo(List.of(to));
		event.setSubject(subject);
		// The body refers to content id c1, which the attachment in the first test carries as
		// <c1>. The expected message type is therefore multipart/related.
		event.setBody("<p>Logo: <img src='cid:c1'></p>");
		event.setContentType("text/html");
		return event;
	}

	@Test
	void mailEventWithAttachmentArrivesWithItsParts() throws Exception {
		ServiceContextImpl ctx = deploy(start("smtp"));
		MailEvent event = mailEvent("rcpt@localhost", "Report");
		event.addAttachment(new MailEvent.MailAttachment("a.txt", "hello".getBytes(), "text/plain", "<c1>"));
		host.send(ctx, "sendMailFromEvent", event);

		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("noreply@localhost", m.getFrom()[0].toString());
		assertEquals("rcpt@localhost", m.getAllRecipients()[0].toString());
		assertEquals("Report", m.getSubject());
		assertTrue(m.getContentType().startsWith("multipart/related"), m.getContentType());
		MimeMultipart parts = (MimeMultipart) m.getContent();
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("a.txt", attachment.getFileName());
		assertEquals("<c1>", attachment.getHeader("Content-ID")[0]);
		assertEquals("hello", attachment.getContent());
		// A send that succeeds raises nothing on the host.
		assertTrue(host.getRaised().isEmpty());
	}

	@Test
	void sendMailGoesToTheRecipientsList() throws Exception {
		ServiceContextImpl ctx = deploy(start("smtp"), "recipients.list=a@localhost;b@localhost",
				"message.subject=Status");
		MailSender sender = (MailSender) ctx.getService();
		// The envelope has no recipients of its own, so recipients.list supplies them. The plain
		// String that follows is expected to arrive as text/plain, wrapped in string tags.
		sender.sendMail(new MailEnvelope(null, "<b>all green</b>", "text/html"));
		sender.sendMail("plain object");

		// Two mails to two recipients each make four received copies in GreenMail.
		assertTrue(mail.waitForIncomingEmail(5000, 4));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(List.of("a@localhost", "b@localhost"), List.of(got[0].getAllRecipients()).stream()
				.map(Object::toString).collect(Collectors.toList()));
		List<String> bodies = List.of(got).stream().map(m -> {
			try {
				assertEquals("Status", m.getSubject());
				return m.getContentType().split(";")[0] + " " + m.getContent().toString().trim();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).distinct().sorted().collect(Collectors.toList());
		assertEquals(List.of("text/html <b>all green</b>", "text/plain <string>plain object</string>"), bodies);
	}

	@Test
	void sslRequiredSendsOverSmtpsToTheConfiguredHostAndPort() throws Exception {
		// The JVM default is swapped only for this test and restored in finally, so the tests that
		// follow keep the normal certificate checks.
		SSLContext previous = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, new TrustManager[] { new DummyTrustManager() }, null);
		SSLContext.setDefault(trusting);
		try {
			ServiceContextImpl ctx = deploy(start("smtps"), "ssl.required=true");
			host.send(ctx, "sendMailFromEvent", mailEvent("rcpt@localhost", "Secure"));
			assertTrue(mail.waitForIncomingEmail(5000, 1), String.valueOf(host.getRaised()));
			assertEquals("Secure", mail.getReceivedMessages()[0].getSubject());
		} finally {
			SSLContext.setDefault(previous);
		}
	}

	@Test
	void timeoutsRaise1036AndRetryAndOtherEventsFailWith6108() throws Exception {
		// A backlog of 10 on loopback lets connects succeed, but nothing is ever read or written,
		// so each send attempt runs into the 1 s timeout.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// With 2 retries, the mail event raises 1036 for each timed-out attempt and then a
			// third 1036 saying the attempts are used up. The String sent next gives a
			// ServiceFrameworkException with code 6108.
			ServiceContextImpl ctx = deploy(silent.getLocalPort(), "mail.send.timeout.seconds=1", "mail.send.retries=2");
			host.send(ctx, "sendMailFromEvent", mailEvent("rcpt@localhost", "Never"));
			host.send(ctx, "sendMailFromEvent", "not a mail");

			List<String> raised = host.getRaised().stream().map(r -> {
				if (r.datagram instanceof ClientException) {
					ClientException e = (ClientException) r.datagram;
					assertEquals("SMTP", e.getConnectionName());
					// Only the message text up to its first period is compared.
					return e.getErrorCode() + " " + e.getErrorMessage().split("\\.")[0];
				}
				return ((ServiceFrameworkException) r.datagram).getErrorCode() + " " + r.datagram.getClass().getSimpleName();
			}).collect(Collectors.toList());
			assertEquals(List.of("1036 Sending of mail is timed out", "1036 Sending of mail is timed out",
					"1036 Max attempts 2/2 for mail send reached!", "6108 ServiceFrameworkException"), raised);
		}
	}
}
