/*
 * Checks XMLNodeEventSource, which parses a file and passes each element matching a registered
 * path to that path's listener; getXDoc() gives the element's markup. run() writes the XML as
 * UTF-8, sets the escape strategy, inits from the file, and adds one listener per path before
 * invoke(). It returns "path markup" strings in delivery order.
 */
package com.alvitra.lib.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import com.alvitra.omf.xml.EscapeStrategy;

class XMLNodeEventSourceTest {

	@TempDir
	Path dir;

	private List<String> run(String xml, EscapeStrategy strategy, String... xpaths) throws Exception {
		Path file = dir.resolve("f.xml");
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		XMLNodeEventSource source = new XMLNodeEventSource();
		source.setEscapeStrategy(strategy);
		source.initFromFile(file.toString());
		List<String> got = new ArrayList<>();
		for (String xpath : xpaths) {
			source.addEventListener(xpath, new XMLNodeEventListener() {
				public String getXPath() { return xpath; }
				public void onData(XMLNode node) {
					// Throws when the markup contains "fail", so one test can check that listener
					// errors reach the caller.
					if (node.getXDoc().contains("fail")) throw new IllegalStateException("listener failed");
					got.add(xpath + " " + node.getXDoc());
				}
			});
		}
		source.invoke();
		return got;
	}

	@Test
	void absolutePathsMatchFromTheRootAndDoubleSlashAtAnyDepth() throws Exception {
		String xml = "<a><b x=\"1\"><b>in</b></b><c><b/></c><!--n--></a>";
		// "/a/b" matches only the direct b child of the root, not the nested b or the b under c.
		assertEquals(List.of("/a/b <b x=\"1\"><b>in</b></b>"), run(xml, EscapeStrategy.ESCAPE_SYSTEM, "/a/b"));
		// nested matches: the inner element ends first
		assertEquals(List.of("//b <b>in</b>", "//b <b x=\"1\"><b>in</b></b>", "//b <b/>"),
				run(xml, EscapeStrategy.ESCAPE_SYSTEM, "//b"));
		// Both listeners share one pass, so delivery follows the order in which elements end: c/b
		// closes before a. The comment node stays in the markup of a.
		assertEquals(List.of("//c/b <b/>", "/a <a><b x=\"1\"><b>in</b></b><c><b/></c><!--n--></a>"),
				run(xml, EscapeStrategy.ESCAPE_SYSTEM, "//c/b", "/a"));
		// The root is a, so a path starting at b matches nothing.
		assertEquals(List.of(), run(xml, EscapeStrategy.ESCAPE_SYSTEM, "/b"));
		// A path without a leading slash is refused when it is added, before any file is set.
		assertThrows(IllegalArgumentException.class, () -> new XMLNodeEventSource().addEventListener("b", null));
	}

	@Test
	void escapingFollowsTheStrategy() throws Exception {
		// The input combines escaped and raw quotes in an attribute and in text, escaped angle
		// brackets and ampersand, the non-ASCII é, and a CDATA section. substring(3) below strips
		// the "/t " prefix.
		String xml = "<t q=\"&quot;'\">&lt;&amp;&gt; \"' \u00e9<![CDATA[<raw>]]></t>";
		assertEquals("<t q=\"&quot;'\">&lt;&amp;&gt; \"' \u00e9<![CDATA[<raw>]]></t>", run(xml, EscapeStrategy.ESCAPE_SYSTEM, "/t").get(0).substring(3));
		// SPECIAL escapes quotes and apostrophes in text and attributes but keeps é. ALL also
		// writes é as a character reference. NONE writes every character raw. CDATA is left
		// unchanged under all four strategies.
		assertEquals("<t q=\"&quot;&apos;\">&lt;&amp;&gt; &quot;&apos; \u00e9<![CDATA[<raw>]]></t>", run(xml, EscapeStrategy.ESCAPE_SPECIAL, "/t").get(0).substring(3));
		assertEquals("<t q=\"&quot;&apos;\">&lt;&amp;&gt; &quot;&apos; &#233;<![CDATA[<raw>]]></t>", run(xml, EscapeStrategy.ESCAPE_ALL, "/t").get(0).substring(3));
		assertEquals("<t q=\"\"'\"><&> \"' \u00e9<![CDATA[<raw>]]></t>", run(xml, EscapeStrategy.ESCAPE_NONE, "/t").get(0).substring(3));
	}

	@Test
	void encodingOverridesTheDeclaration() throws Exception {
		Path file = dir.resolve("l1.xml");
		// The bytes are ISO-8859-1, where é is one byte, while the declaration says UTF-8. Only
		// the setEncoding call makes é read back correctly.
		Files.write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><t>\u00e9</t>".getBytes(StandardCharsets.ISO_8859_1));
		XMLNodeEventSource source = new XMLNodeEventSource();
		source.setEncoding("ISO-8859-1");
		source.initFromFile(file.toString());
		List<String> got = new ArrayList<>();
		source.addEventListener("/t", new XMLNodeEventListener() {
			public String getXPath() { return "/t"; }
			public void onData(XMLNode node) { got.add(node.getXDoc()); }
		});
		source.invoke();
		assertEquals(List.of("<t>\u00e9</t>"), got);
	}

	@Test
	void parseAndListenerErrorsReachTheCaller() {
		// Malformed XML surfaces as SAXException, and a listener's exception reaches the caller as
		// its own type, not wrapped.
		assertThrows(SAXException.class, () -> run("<a><b></a>", EscapeStrategy.ESCAPE_SYSTEM, "//b"));
		assertThrows(IllegalStateException.class, () -> run("<a><b>fail</b></a>", EscapeStrategy.ESCAPE_SYSTEM, "//b"));
	}
}
