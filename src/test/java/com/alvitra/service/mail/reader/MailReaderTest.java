package com.alvitra.service.mail.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.rowset.RowSet;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.imap.IMAPSSLStore;

/** MailReader through the host against an embedded IMAPS server on loopback. */
class MailReaderTest {

	/** Serves "imaps" with the store below (see META-INF/services/javax.mail.Provider). */
	public static class LoopbackImapsProvider extends Provider {
		/**
		 * Registers a STORE for protocol imaps implemented by the store class below, with vendor
		 * "test" and no version.
		 */
		public LoopbackImapsProvider() {
			super(Provider.Type.STORE, "imaps", LoopbackImapsStore.class.getName(), "test", null);
		}
	}

	/** The JavaMail IMAPS store, sent to the test server's port. */
	public static class LoopbackImapsStore extends IMAPSSLStore {
		/**
		 * Written in setUp from the running server. It is volatile so that whichever thread
		 * connects the store sees the value the test thread wrote.
		 */
		static volatile int port;

		public LoopbackImapsStore(Session session, URLName url) {
			super(session, url);
		}

		@Override
		protected synchronized boolean protocolConnect(String host, int p, String user, String password)
				throws javax.mail.MessagingException {
			// Any port the reader asks for is replaced by the test server's port once that has
			// been set. While it is still 0, the requested port is used.
			return super.protocolConnect(host, port > 0 ? port : p, user, password);
		}
	}

	private static SSLContext previous;

	@BeforeAll
	static void trustTestServer() throws Exception {
		// Kept so that the JVM-wide default can be put back after the last test of the class.
		previous = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		// Null key managers and a null random source select the defaults. The DummyTrustManager
		// lets the IMAPS client accept the test server's certificate.
		trusting.init(null, new TrustManager[] { new DummyTrustManager() }, null);
		SSLContext.setDefault(trusting);
	}

	@AfterAll
	static void restoreTrust() {
		SSLContext.setDefault(previous);
	}

	@TempDir
	Path repository;

	/**
	 * Not final, because lastMessageRecoveryRaisesOnlyTheNewMail shuts this host down and replaces
	 * it with a new one.
	 */
	private ServiceHost host = new ServiceHost();
	private GreenMail mail;
	private GreenMailUser reader;

	@BeforeEach
	void setUp() throws Exception {
		// Port 0 makes the server pick a free port, which is read back two lines below for the
		// store.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imaps"));
		mail.start();
		reader = mail.setUser("reader@localhost", "reader", "secret");
		LoopbackImapsStore.port = mail.getImaps().getPort();
		// Dropping the reader's table means each test starts with no stored last UID, so mails
		// from an earlier test cannot move the starting point.
		try (Connection c = RuntimeContext.getInstance().getDataspaceManager().openConnection();
				Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SDS.MAIL_READER");
		}
		// Set before any deploy, because tests place files under domains/ and mailindex/ in this
		// directory for the reader to load.
		System.setProperty("alvitra.repository", repository.toString());
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
		mail.stop();
		System.clearProperty("alvitra.repository");
	}

	/**
	 * With a null pdf this builds a single text part. Otherwise it builds a multipart with the
	 * text and an attachment named a.pdf, always typed application/pdf, even for the CSV bytes in
	 * archivedAttachmentKeepsItsName.
	 */
	private void deliver(String from, String subject, String text, byte[] pdf) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(from);
		m.setRecipients(MimeMessage.RecipientType.TO, "reader@localhost");
		m.setSubject(subject);
		m.setSentDate(new Date());
		if (pdf == null) {
			m.setText(text);
		} else {
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setContent(pdf, "application/pdf");
			attachment.setFileName("a.pdf");
			attachment.setDisposition(MimeBodyPart.ATTACHMENT);
			m.setContent(new MimeMultipart(body, attachment));
		}
		// Writes the derived headers, such as the content type of the multipart, before GreenMail
		// stores the message in the user's inbox.
		m.saveChanges();
		reader.deliver(m);
	}

	private ServiceContextImpl deploy(String... overrides) throws Exception {
		// Four fixed properties come first and the overrides follow. The server user and password
		// match the user created in setUp, and the short polling interval is what the 1.5 s wait
		// in events counts on.
		String[] all = new String[overrides.length + 4];
		all[0] = "smtp.server.name=localhost";
		all[1] = "smtp.server.user=reader";
		all[2] = "smtp.server.passwd=secret";
		all[3] = "mail.polling.interval=1";
		System.arraycopy(overrides, 0, all, 4, overrides.length);
		return host.deploy(ServiceHost.configure(MailReader.class.getName(), all));
	}

	/** The ids of the mail events raised once n arrived (or 10 s passed) and a poll more went by. */
	private List<String> events(int n) throws Exception {
		// Waits at most 100 steps of 100 ms, about 10 s, for n mail events. It then waits 1.5 s
		// more, so that a mail raised twice or out of turn would still show in the returned list.
		for (int i = 0; i < 100 && mails().size() < n; i++) Thread.sleep(100);
		Thread.sleep(1500);
		return mails().stream().map(MailEvent::getCorrelationId).collect(Collectors.toList());
	}

	private List<MailEvent> mails() {
		// Keeps only MailEvent datagrams, in the order the host recorded them, and drops
		// exceptions and other raised events.
		return host.getRaised().stream().filter(r -> r.datagram instanceof MailEvent)
				.map(r -> (MailEvent) r.datagram).collect(Collectors.toList());
	}

	private static String storedUid(ServiceContextImpl ctx) throws Exception {
		DataspaceAccessor sds = ctx.createDataspaceAccessor(DataspaceType.TSPACE, "SDS");
		try {
			// The UID is stored per service under LAST_UID_ followed by the component name. The
			// method returns null while no row exists.
			RowSet rs = sds.executeQuery("select Value from MAIL_READER where Property = ?", "LAST_UID_" + ctx.getName());
			return rs.next() ? rs.getString(1) : null;
		} finally {
			sds.close();
		}
	}

	@Test
	void pollsEachMailOnceStoresLastUidAndSkipsBlackList() throws Exception {
		byte[] pdf = "%PDF-1.4 test".getBytes();
		deliver("Ann Smith <ann@localhost>", "first", "Report attached.", pdf);
		deliver("bob@localhost", "second", "\nHello team,\nthe build is green.", null);
		deliver("John Sample <john@localhost>", "Re: third", "Hi,\nfixed.\nThanks,\nJohn\n+1 555 123 4567\n"
				+ "From: Ann\nSent: Monday\nTo: team\nSubject: third\nIs it fixed?", null);
		Files.createDirectories(repository.resolve("domains"));
		// The override emails.black.list.domain=spam is expected to pick up this file, whose line
		// is a pattern that matches sender addresses at spam.example.
		Files.writeString(repository.resolve("domains/spam.domain"), ".*@spam\\.example\n");
		ServiceContextImpl ctx = deploy("emails.black.list.domain:STRING=spam");

		// The ids follow reader_ plus the message UID: three mails give UIDs 1 to 3 in delivery
		// order, and the stored UID is 3 afterwards.
		assertEquals(List.of("reader_1", "reader_2", "reader_3"), events(3));
		List<MailEvent> got = mails();
		assertEquals("first", got.get(0).getSubject());
		assertEquals("ann@localhost", got.get(0).getFromAddress());
		assertArrayEquals(pdf, got.get(0).getAttachment(0).getData());
		assertEquals("application/pdf", got.get(0).getAttachment(0).getMimeType());
		// a body starting with a blank line, from an address with no name, stays the message
		assertTrue(got.get(1).getLastMessage().contains("the build is green."), got.get(1).getLastMessage());
		assertEquals("", got.get(1).getSignature());
		// the last message of the reply chain, its signature split off
		assertEquals("Hi,\nfixed.", got.get(2).getLastMessage());
		assertTrue(got.get(2).getSignature().startsWith("Thanks,\nJohn"), got.get(2).getSignature());
		assertEquals("3", storedUid(ctx));

		// The spam mail takes UID 4 but raises no event, so the list jumps to reader_5, while the
		// stored UID still advances to 5.
		deliver("bot@spam.example", "spam", "Buy now", null);
		deliver("ann@localhost", "fifth", "Once more.", null);
		assertEquals(List.of("reader_1", "reader_2", "reader_3", "reader_5"), events(4));
		assertEquals("5", storedUid(ctx));

		// "describe service" reaches the DSL provider MailReader's class names
		com.alvitra.sdo.rowset.RowSet described = com.alvitra.runtime.RuntimeContext.getInstance()
				.executeStatement("describe service").getRowSet();
		// The third row of the describe output is expected to carry the last processed UID's label
		// and its value 5.
		described.absolute(3);
		assertEquals("Last Processed Message UID", described.getString(1));
		assertEquals("5", described.getString(2));
	}

	/**
	 * Mails 1 to delivered exist before deploy, so the recovery mode decides which of them are
	 * raised. One more mail, UID delivered + 1, must then be picked up exactly once by normal
	 * polling, with its body intact.
	 */
	private void recoveryHandsOverToPolling(String type, int depth, int delivered, List<String> recovered)
			throws Exception {
		for (int i = 1; i <= delivered; i++) deliver("ann@localhost", "mail " + i, "Text " + i, null);
		ServiceContextImpl ctx = deploy("startup.recovery.enabled=true", "startup.recovery.type=" + type,
				"startup.recovery.depth=" + depth, "message.last.only=false");
		assertEquals(recovered, events(recovered.size()));
		deliver("ann@localhost", "after", "Polled.", null);
		String next = "reader_" + (delivered + 1);
		// Awaiting one more event than was recovered, and then checking the size, catches any
		// recovered mail that the first poll raises again.
		List<String> all = events(recovered.size() + 1);
		assertEquals(next, all.get(all.size() - 1));
		assertEquals(recovered.size() + 1, all.size());
		assertEquals(String.valueOf(delivered + 1), storedUid(ctx));
		assertEquals("Polled.", mails().get(all.size() - 1).getBody().trim());
	}

	@Test
	void messageRecoveryRaisesTheLastMessagesThenPolls() throws Exception {
		// MESSAGE with depth 2 over four mails recovers UIDs 3 and 4, and polling then reads UID
		// 5.
		recoveryHandsOverToPolling("MESSAGE", 2, 4, List.of("reader_3", "reader_4"));
	}

	@Test
	void timeRecoveryEndsAtTheNewestMessageThenPolls() throws Exception {
		// TIME with depth 5 covers all three fresh mails, so UIDs 1 to 3 are recovered and polling
		// reads UID 4.
		recoveryHandsOverToPolling("TIME", 5, 3, List.of("reader_1", "reader_2", "reader_3"));
	}

	@Test
	void emptyInboxIsPolledQuietlyThenTheNextMailIsRead() throws Exception {
		deploy("startup.recovery.enabled=true", "startup.recovery.type=COMPLETE");
		// Lets the reader poll the empty inbox for a while. The size check below shows that these
		// polls raised nothing at all, not even an exception.
		Thread.sleep(2500);
		deliver("ann@localhost", "first", "Hello.", null);
		assertEquals(List.of("reader_1"), events(1));
		assertEquals(1, host.getRaised().size());
	}

	@Test
	void mailWithoutDateHeaderIsRaised() throws Exception {
		// Built from raw text, so the message has no Date header, unlike those made by deliver.
		reader.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: reader@localhost\r\nSubject: undated\r\n\r\nNo date."));
		deploy();
		assertEquals(List.of("reader_1"), events(1));
		assertEquals("undated", mails().get(0).getSubject());
	}

	@Test
	void mailWithoutToOrFromHeaderIsRaised() throws Exception {
		reader.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nCc: reader@localhost\r\nSubject: copy\r\n\r\nCc only."));
		reader.deliver(GreenMailUtil.newMimeMessage("To: reader@localhost\r\nSubject: unsigned\r\n\r\nNo sender."));
		deploy();
		assertEquals(List.of("reader_1", "reader_2"), events(2));
		assertEquals("copy", mails().get(0).getSubject());
		// A mail with no From header is reported with the sender address n/a.
		assertEquals("n/a", mails().get(1).getFromAddress());
	}

	@Test
	void lastMessageRecoveryRaisesOnlyTheNewMail() throws Exception {
		deliver("ann@localhost", "first", "One.", null);
		deliver("ann@localhost", "second", "Two.", null);
		deploy();
		assertEquals(List.of("reader_1", "reader_2"), events(2));
		// The second host starts with UID 2 stored by the first. LAST_MESSAGE recovery must not
		// raise mails 1 and 2 again, only the one delivered after deploy.
		host.shutdown();
		host = new ServiceHost();
		deploy("startup.recovery.enabled=true", "startup.recovery.type=LAST_MESSAGE");
		deliver("ann@localhost", "third", "Three.", null);
		assertEquals(List.of("reader_3"), events(1));
	}

	@Test
	void archivedAttachmentKeepsItsName() throws Exception {
		Files.createDirectories(repository.resolve("mailindex"));
		// The index named arch, chosen by mail.index:OBJECT=arch, directs archiving to dataspace
		// ARCH with the MAILS and ATTACHMENTS collections that are queried below.
		Files.writeString(repository.resolve("mailindex/arch.xml"), "<com.alvitra.sdo.utils.MailIndex><dataspaceName>ARCH"
				+ "</dataspaceName><archiveCollection>MAILS</archiveCollection><archiveName>arch</archiveName><textIndexName>"
				+ "MAILS_TEXT</textIndexName><attachmentsCollection>ATTACHMENTS</attachmentsCollection></com.alvitra.sdo.utils.MailIndex>");
		deliver("ann@localhost", "figures", "Attached.", "a,b".getBytes());
		reader.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nSubject: blind\r\n\r\nBcc only."));
		ServiceContextImpl ctx = deploy("mail.index:OBJECT=arch");
		assertEquals(List.of("reader_1", "reader_2"), events(2));
		DataspaceAccessor archive = ctx.createDataspaceAccessor(DataspaceType.TSPACE, "ARCH");
		RowSet rs = archive.executeQuery("select AttachmentID from ATTACHMENTS where MailID = ?", "reader_1");
		assertTrue(rs.next());
		// The attachment id is the mail id, an underscore and the original file name.
		assertEquals("reader_1_a.pdf", rs.getString(1));
		// a mail without recipient headers (delivered as Bcc) is archived too
		assertTrue(archive.executeQuery("select Subject from MAILS where MailID = ?", "reader_2").next());
		archive.close();
	}
}
