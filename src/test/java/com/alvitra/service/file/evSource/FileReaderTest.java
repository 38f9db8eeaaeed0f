/*
 * Tests FileReader, which parses files using a descriptor from the repository and raises records,
 * group boundaries, stream states and a final parsed event. Setup runs once: it registers the two
 * nested record classes as semantic types, registers a MapEvent prototype for group events, and
 * captures the descriptor XML that SampleConfiguration prints. Before each test the repository
 * property is pointed at that test's temp directory, and the sample is written there with a group
 * annotation binding Who to //name. raised() reduces each recorded datagram to one string, so the
 * tests can compare whole ordered lists across direct requests, FILE_POLL, FILE_STREAM and
 * auditing.
 */
package com.alvitra.service.file.evSource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;

class FileReaderTest {

	/**
	 * Target type for B5000 records; toString is the text raised() shows, so an empty lname prints
	 * as "Record1 Al/".
	 */
	public static class Record1 {
		String name, lname;
		public String toString() { return "Record1 " + name + "/" + lname; }
	}

	public static class Record2 {
		String name2, lname2;
		public String toString() { return "Record2 " + name2 + "/" + lname2; }
	}

	/**
	 * Filled once in types() and reused by every test, both for the repository copy and as the
	 * base for modified descriptors.
	 */
	static String sampleXml;

	@TempDir
	Path dir;

	private final ServiceHost host = new ServiceHost();

	@BeforeAll
	static void types() throws Exception {
		RuntimeContext.getInstance();
		// The existence check keeps a second registration of the same name from failing when the
		// type registry already holds it.
		for (Class<?> c : new Class<?>[] { Record1.class, Record2.class })
			if (!TypeFactory.existsSemanticType(c.getSimpleName()))
				TypeFactory.addSemanticType(new SemanticType(c.getSimpleName(), c.getName()));
		SDOUtils.addEventPrototype("MapEvent", "event.file.group");
		// System.out is swapped only around main and restored in finally even if main throws;
		// sampleXml is exactly what main printed.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SampleConfiguration.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		sampleXml = printed.toString();
	}

	@BeforeEach
	void repository() throws Exception {
		// Each test gets a fresh temp directory, so the repository property and descriptor must be
		// set again before every test.
		System.setProperty("alvitra.repository", dir.toString());
		Files.createDirectories(dir.resolve("FileDescriptors"));
		// the user's repository copy of the sample, with a group annotation
		Files.writeString(dir.resolve("FileDescriptors/fileDescriptor.xml"), sampleXml.replace("</records>",
				"</records><recordGroupAnnotations><entry><string>Who</string><string>//name</string></entry></recordGroupAnnotations>"));
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	private ServiceContextImpl deploy(String... overrides) throws Exception {
		return host.deploy(ServiceHost.configure(FileReader.class.getName(), overrides));
	}

	/**
	 * The CREATED FileEvent serves as the change notice that processFile parses.
	 */
	private static FileEvent fileEvent(Path file) throws Exception {
		FileEvent event = new FileEvent();
		event.init(file.toFile(), FileState.CREATED);
		return event;
	}

	/** What was raised, one short line each. */
	private List<String> raised() {
		return host.getRaised().stream().map(r -> {
			try {
				if (r.datagram instanceof IAbstractExceptionEvent) return "exception " + ((IAbstractExceptionEvent) r.datagram).getErrorCode();
				if (r.datagram instanceof DataEvent) return String.valueOf(((DataEvent) r.datagram).getData());
				if (r.datagram instanceof MapEvent) {
					MapEvent m = (MapEvent) r.datagram;
					// A map holding Position marks a group boundary, shown with the Who
					// annotation; any other map carries a stream state such as OPEN or CLOSE.
					return m.getMapNames().contains("Position") ? "group " + m.getObject("Position") + " " + m.getObject("Who")
							: (String) m.getObject("StreamState");
				}
				return r.datagram.getEventId();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).collect(Collectors.toList());
	}

	private void waitFor(Predicate<List<String>> condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart, and on failure prints the current list.
		for (int i = 0; i < 100 && !condition.test(raised()); i++) Thread.sleep(50);
		assertTrue(condition.test(raised()), raised().toString());
	}

	@Test
	void raisedEventGivesRecordsGroupsAndParsedEvent() throws Exception {
		// Trace: each B5000 record opens a group named by its name field, so Ann's B5001 record
		// stays inside John's group. B7777 raises nothing, and "B5000Al" ends before the lname
		// columns, which gives an empty lname.
		Path file = Files.writeString(dir.resolve("in.txt"), "B5000John  Smith\nB5001Ann   Lee\nB7777skipped\nB5000Al\n");
		ServiceContextImpl ctx = deploy("file.record.group.eventid=event.file.group");
		host.send(ctx, "processFile", fileEvent(file));
		assertEquals(List.of("OPEN", "group START John", "Record1 John/Smith", "Record2 Ann/Lee", "group END John",
				"group START Al", "Record1 Al/", "group END Al", "CLOSE", "event.file.parsed"), raised());
		// Index 2 is the first record, after OPEN and the group start, and records carry the
		// event.file.record id.
		assertEquals("event.file.record", host.getRaised().get(2).datagram.getEventId());
	}

	@Test
	void recordLimitFailureAndUntypedRecords() throws Exception {
		Path file = Files.writeString(dir.resolve("in.txt"), "B5000John  Smith\nB5001Ann   Lee\n");
		// With record.limit=1 only the first record is raised, yet the stream still ends with
		// CLOSE and the parsed event.
		ServiceContextImpl ctx = deploy("record.limit=1");
		host.send(ctx, "processFile", fileEvent(file));
		assertEquals(List.of("OPEN", "Record1 John/Smith", "CLOSE", "event.file.parsed"), raised());

		host.getRaised().clear();
		// Reading a directory yields OPEN, exception 6002 and ABORT, with no CLOSE and no parsed
		// event.
		host.send(ctx, "processFile", fileEvent(dir)); // a folder cannot be read
		assertEquals(List.of("OPEN", "exception 6002", "ABORT"), raised());

		// A descriptor with an untyped record type fails at deploy, and the cause names the
		// offending typeKey.
		Files.writeString(dir.resolve("FileDescriptors/untyped.xml"), sampleXml.replace("</records>",
				"<com.alvitra.lib.file.UntypedRecordTypeDefinition><typeKey>B5002</typeKey></com.alvitra.lib.file.UntypedRecordTypeDefinition></records>"));
		Exception e = assertThrows(Exception.class, () -> deploy("file.descriptor=untyped"));
		assertTrue(String.valueOf(e.getCause()).contains("untyped record types like 'B5002'"), String.valueOf(e));
	}

	@Test
	void filePollParsesTheFileEveryInterval() throws Exception {
		Path file = Files.writeString(dir.resolve("in.txt"), "B5001Ann   Lee\n");
		// FILE_POLL re-parses the same file every 100 ms; the test waits for two parsed events but
		// checks only the first cycle.
		deploy("source.dispatch.model=FILE_POLL", "polling.file.name=" + file, "polling.interval=100");
		waitFor(r -> r.stream().filter("event.file.parsed"::equals).count() >= 2);
		assertEquals(List.of("OPEN", "Record2 Ann/Lee", "CLOSE", "event.file.parsed"), raised().subList(0, 4));
	}

	@Test
	void fileStreamFollowsAppendsTruncationAndDeletion() throws Exception {
		Path file = Files.writeString(dir.resolve("in.txt"), "B5000John  Smith\n");
		deploy("source.dispatch.model=FILE_STREAM", "polling.file.name=" + file, "polling.interval=50",
				"no.content.alert.timeout=1");
		waitFor(r -> r.equals(List.of("OPEN", "Record1 John/Smith")));
		// A partial line followed 300 ms later by its rest yields a single Ann record, so an
		// incomplete line is held until its newline arrives.
		Files.writeString(file, "B5001Ann", java.nio.file.StandardOpenOption.APPEND);
		Thread.sleep(300);
		Files.writeString(file, "   Lee\n", java.nio.file.StandardOpenOption.APPEND);
		waitFor(r -> r.contains("Record2 Ann/Lee"));
		// Overwriting with shorter content is reported as TRUNCATED and the new content is read
		// from the start.
		Files.writeString(file, "B5000Al\n");
		waitFor(r -> r.contains("Record1 Al/"));
		// The deletion is reported as UNAVAILABLE only once, even across several polls; recreating
		// the file gives RECOVERED, reads Zed, and then NO_CONTENT follows.
		Files.delete(file);
		waitFor(r -> r.contains("UNAVAILABLE"));
		Thread.sleep(200);
		Files.writeString(file, "B5001Zed   Z\n");
		waitFor(r -> r.contains("NO_CONTENT"));
		host.shutdown();
		// States are de-duplicated in first-seen order, and shutdown contributes the final CLOSE.
		List<String> states = raised().stream().filter(s -> s.matches("[A-Z_]+")).distinct().collect(Collectors.toList());
		assertEquals(List.of("OPEN", "TRUNCATED", "UNAVAILABLE", "RECOVERED", "NO_CONTENT", "CLOSE"), states);
		assertEquals(List.of("Record1 John/Smith", "Record2 Ann/Lee", "Record1 Al/", "Record2 Zed/Z"),
				raised().stream().filter(s -> s.startsWith("Record")).collect(Collectors.toList()));
		assertEquals(1, raised().stream().filter("UNAVAILABLE"::equals).count());
	}

	@Test
	void fileStreamFromTailReadsOnlyNewLines() throws Exception {
		Path file = Files.writeString(dir.resolve("in.txt"), "B5000John  Smith\n");
		deploy("source.dispatch.model=FILE_STREAM", "polling.file.name=" + file, "polling.interval=50",
				"start.file.position=TAIL");
		waitFor(r -> r.contains("OPEN"));
		Files.writeString(file, "B5001Ann   Lee\n", java.nio.file.StandardOpenOption.APPEND);
		waitFor(r -> r.equals(List.of("OPEN", "Record2 Ann/Lee")));
	}

	@Test
	void auditKeepsOneRowPerFile() throws Exception {
		// The file is 17 + 7 + 3 = 27 bytes and yields one processed record, one skipped record
		// and one rejected record; it is processed twice, yet the audit keeps a single row for it.
		Path file = Files.writeString(dir.resolve("audited.txt"), "B5000John  Smith\nB7777x\nB5\n");
		ServiceContextImpl ctx = deploy("audit.enabled=true", "audit.dataspace=AUDIT", "audit.collection=fileAudit");
		host.send(ctx, "processFile", fileEvent(file));
		host.send(ctx, "processFile", fileEvent(file));
		RowSet rows = RuntimeContext.getInstance().getDataspaceManager().openAccessor(DataspaceType.TSPACE, "AUDIT")
				.executeQuery("select FileName, FileSize, ProcessedRecords, SkippedRecords, RejectedRecords from [fileAudit]");
		assertEquals(1, rows.getRowCount());
		rows.next();
		assertEquals("audited.txt 27 1 1 1", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3) + " "
				+ rows.getInt(4) + " " + rows.getInt(5));
	}

	@Test
	void sampleConfigurationPrintsAReadableDescriptor() throws Exception {
		// Besides checking for key elements, a deserialize and serialize round trip must reproduce
		// the printed XML exactly.
		assertTrue(sampleXml.contains("<typeKey>B5001</typeKey>") && sampleXml.contains("<semanticType>Record1</semanticType>")
				&& sampleXml.contains("<string>//name</string>") && sampleXml.contains("<end>30</end>"), sampleXml);
		XSerializer serializer = RuntimeContext.getInstance().getXSerializer();
		assertEquals(sampleXml.trim(), serializer.serialize(serializer.deserialize(sampleXml)));
	}
}
