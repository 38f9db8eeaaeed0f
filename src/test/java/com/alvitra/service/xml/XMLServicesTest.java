/*
 * Exercises XMLEventSource, which reads the file named by a FileEvent and raises an event for each
 * element matched by an XPath key, and XMLEventSink, which writes XML events to files. Source
 * tests turn every raised event into a string with describe and compare the whole sequence. A good
 * parse gives OPEN, one event per match, CLOSE, then event.xml.parsed; malformed input gives
 * exception 3000 then ABORT. Sink tests list the temporary directory with digits stripped from
 * file names, so timestamped names compare the same from run to run. They also check the state
 * DataEvent and the FileEvent the sink raises.
 */
package com.alvitra.service.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.XMLParseException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.service.xml.enums.XMLStreamState;
import com.alvitra.service.xml.evSink.XMLEventSink;
import com.alvitra.service.xml.evSource.XMLEventSource;

class XMLServicesTest {

	/**
	 * The payload type that matched elements are deserialized into; describe renders it as "Item "
	 * plus its name.
	 */
	public static class Item {
		String name;
	}

	/**
	 * Per test: it holds the input file, repository property files and the sink's output, and
	 * files() lists all of it.
	 */
	@TempDir
	Path dir;

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * Deploys a fresh source with the given overrides for each call.
	 */
	private List<String> parse(String xml, String... overrides) throws Exception {
		return parse(host.deploy(ServiceHost.configure(XMLEventSource.class.getName(), overrides)), xml);
	}

	/**
	 * Overwrites in.xml, announces it as CREATED and sends processFile. It returns descriptions of
	 * every event the host has raised, including any raised before this call.
	 */
	private List<String> parse(ServiceContextImpl ctx, String xml) throws Exception {
		File file = dir.resolve("in.xml").toFile();
		Files.writeString(file.toPath(), xml);
		FileEvent request = new FileEvent();
		request.init(file, FileState.CREATED);
		host.send(ctx, "processFile", request);
		return host.getRaised().stream().map(XMLServicesTest::describe).collect(Collectors.toList());
	}

	/**
	 * The stream-state, XML and parse-exception cases are checked before the generic DataEvent
	 * case; anything else falls back to its event id. Checked exceptions are wrapped in
	 * AssertionError so the method can serve as a stream mapper.
	 */
	private static String describe(ServiceHost.Raised r) {
		try {
			ImmutableEventDatagram d = r.datagram;
			if (d instanceof StreamStateEvent) return ((StreamStateEvent) d).getStateMessage();
			if (d instanceof XMLEvent) return ((XMLEvent) d).getXML();
			if (d instanceof XMLParseException) return "exception " + ((XMLParseException) d).getErrorCode();
			if (d instanceof DataEvent) {
				Object data = ((DataEvent) d).getData();
				return data instanceof Item ? "Item " + ((Item) data).name : String.valueOf(data);
			}
			return d.getEventId();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void twoFragmentsGiveTwoXMLEventsBetweenOpenAndClose() throws Exception {
		// Only //item is mapped, so <other/> raises nothing between the two fragments.
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(XMLEventSource.class.getName(),
				"xpath.eventid.map[//item]=event.xml.fragment"));
		// The sink shares the event catalog: its stream-state id must not take over the source's.
		host.deploy(ServiceHost.configure(XMLEventSink.class.getName(), "file.name=" + dir.resolve("x")));
		List<String> raised = parse(ctx, "<items><item>a</item><other/><item>b</item></items>");
		assertEquals(List.of("OPEN", "<item>a</item>", "<item>b</item>", "CLOSE", "event.xml.parsed"), raised);
	}

	@Test
	void dataEventIdGivesDeserializedObjects() throws Exception {
		// the id and its payload type are declared in the repository, as a user would
		Files.writeString(dir.resolve("types.properties"), "Part=" + Item.class.getName());
		Files.writeString(dir.resolve("prototypes.properties"), "event.part=DataEvent Part");
		// The previous repository property is restored in finally, so later tests see it unchanged
		// even if this one fails.
		String saved = System.getProperty("alvitra.repository");
		System.setProperty("alvitra.repository", dir.toString());
		try {
			// The id attribute on the first part does not stop it from being deserialized like the
			// second.
			List<String> raised = parse("<items><part id=\"1\"><name>a</name></part><part><name>b</name></part></items>",
					"xpath.eventid.map[//part]=event.part");
			assertEquals(List.of("OPEN", "Item a", "Item b", "CLOSE", "event.xml.parsed"), raised);
		} finally {
			if (saved == null) System.clearProperty("alvitra.repository");
			else System.setProperty("alvitra.repository", saved);
		}
	}

	@Test
	void oneStepPathRenamesTheRootElement() throws Exception {
		// Registers the type and prototype in code rather than through repository files. The
		// existence check skips re-adding Item once it is registered in this JVM.
		if (!TypeFactory.existsSemanticType("Item"))
			TypeFactory.addSemanticType(new SemanticType("Item", Item.class.getName()));
		SDOUtils.addDataEventPrototype("event.item", "Item");
		// A one-step absolute path matches the document root itself, which is then delivered as an
		// Item.
		assertTrue(parse("<item><name>c</name></item>", "xpath.eventid.map[/item]=event.item").contains("Item c"));
	}

	@Test
	void malformedXmlRaises3000AndAborts() throws Exception {
		// <item> is closed by </items>, so parsing fails after OPEN. Neither CLOSE nor
		// event.xml.parsed follows, only exception 3000 and ABORT.
		List<String> raised = parse("<items><item>a</items>", "xpath.eventid.map[//item]=event.xml.fragment");
		assertEquals(List.of("OPEN", "exception 3000", "ABORT"), raised);
	}

	/**
	 * Fixes the out_ file prefix and an all-digit timestamp format, so after files() strips digits
	 * every name reads out_ plus its extension. Caller overrides come after these two.
	 */
	private ServiceContextImpl sink(String... overrides) throws Exception {
		String[] all = new String[overrides.length + 2];
		all[0] = "file.name=" + dir.resolve("out_");
		all[1] = "timestamp.format=HHmmssSSS";
		System.arraycopy(overrides, 0, all, 2, overrides.length);
		return host.deploy(ServiceHost.configure(XMLEventSink.class.getName(), all));
	}

	private static XMLEvent xml(String text) throws Exception {
		XMLEvent event = new XMLEvent();
		event.setXML(text);
		return event;
	}

	private List<String> files() throws Exception {
		try (var list = Files.list(dir)) {
			// Digits are removed so timestamps drop out, and the names are sorted so directory
			// order does not matter. try-with-resources closes the directory stream.
			return list.map(p -> p.getFileName().toString().replaceAll("\\d", "")).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void documentModeLeavesOneXmlAndNoTmp() throws Exception {
		ServiceContextImpl ctx = sink();
		host.send(ctx, "onDataEvent", xml("<a/>"));

		// Document mode leaves exactly one .xml file and no .tmp file.
		assertEquals(List.of("out_.xml"), files());
		// The first raised event carries the CLOSED state, and the second is the written-file
		// event pointing at a file holding exactly the XML sent.
		assertEquals(XMLStreamState.CLOSED, ((DataEvent) host.getRaised().get(0).datagram).getData());
		FileEvent written = (FileEvent) host.getRaised().get(1).datagram;
		assertEquals("event.xml.file.written", written.getEventId());
		assertEquals("<a/>", Files.readString(Path.of(written.getAbsoluteFileName())));
	}

	@Test
	void theGeneratedEmptyTimestampFormatGivesEachDocumentItsOwnFile() throws Exception {
		// No timestamp.format override. After digits are stripped the default leaves exactly one
		// extra character, hence out__.xml.
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(XMLEventSink.class.getName(), "file.name=" + dir.resolve("out_")));
		host.send(ctx, "onDataEvent", xml("<a/>"));
		// A short pause so the two documents get different timestamps; two entries named alike
		// after stripping prove two separate files were written.
		Thread.sleep(5);
		host.send(ctx, "onDataEvent", xml("<b/>"));
		assertEquals(List.of("out__.xml", "out__.xml"), files());
	}

	@Test
	void fragmentModeWritesOneWellFormedDocument() throws Exception {
		// Fragment mode: the rows root wraps the whole file and each fragment is wrapped in a row
		// element, between OPENED and CLOSED.
		ServiceContextImpl ctx = sink("xml.processing.strategy=XML_FRAGMENT", "xml.root=rows", "xml.fragment.name=row");
		host.send(ctx, "streamStateChange", XMLStreamState.OPENED);
		host.send(ctx, "onDataEvent", xml("<v>1</v>"));
		host.send(ctx, "onDataEvent", xml("<v>2</v>"));
		host.send(ctx, "streamStateChange", XMLStreamState.CLOSED);

		assertEquals(List.of("out_.xml"), files());
		// The written-file event is the third one raised.
		String path = ((FileEvent) host.getRaised().get(2).datagram).getAbsoluteFileName();
		// Parsing with DOM proves the file is well-formed. Stripping whitespace from the root's
		// text gives 12, so both fragments are there in order.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		assertEquals("rows", doc.getDocumentElement().getTagName());
		assertEquals(2, doc.getElementsByTagName("row").getLength());
		assertEquals("12", doc.getDocumentElement().getTextContent().replaceAll("\\s", ""));
	}

	@Test
	void abortedDeletesTheTmpFile() throws Exception {
		ServiceContextImpl ctx = sink("xml.processing.strategy=XML_FRAGMENT", "xml.root=rows");
		host.send(ctx, "streamStateChange", XMLStreamState.OPENED);
		host.send(ctx, "onDataEvent", xml("<v>1</v>"));
		// While the stream is open the output exists only as out_.tmp.
		assertEquals(List.of("out_.tmp"), files());
		host.send(ctx, "streamStateChange", XMLStreamState.ABORTED);

		// ABORTED deletes the temporary file, so the directory is left empty; the second raised
		// event carries the ABORTED state.
		assertEquals(List.of(), files());
		assertEquals(XMLStreamState.ABORTED, ((DataEvent) host.getRaised().get(1).datagram).getData());
	}
}
