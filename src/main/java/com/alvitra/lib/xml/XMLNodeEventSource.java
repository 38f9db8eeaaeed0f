package com.alvitra.lib.xml;

import com.alvitra.omf.xml.EscapeStrategy;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams an XML file through SAX and hands every element that matches a listener's path, with its
 * subtree, to that listener as soon as the element ends. Only the matched fragments are kept in
 * memory. Paths are "/a/b" (from the document root) or "//b", "//a/b" (ending the path of an
 * element at any depth). Nested matches each give their own fragment, the inner one first.
 * A RuntimeException thrown by a listener ends the parse and reaches the caller of invoke().
 */
public class XMLNodeEventSource {
	private String encoding = null;
	private EscapeStrategy escapeStrategy = EscapeStrategy.ESCAPE_SYSTEM;
	private InputStream input = null;
	private final Map<String, Path> paths = new LinkedHashMap<String, Path>();

	public XMLNodeEventSource() {
	}

	/**
	 * The file is read in this encoding whatever its declaration says. Without one, the parser
	 * detects it from the file.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * How text and attribute values of the fragments are escaped (ESCAPE_SYSTEM by default).
	 */
	public void setEscapeStrategy(EscapeStrategy escapeStrategy) {
		this.escapeStrategy = escapeStrategy;
	}

	public void initFromFile(String fileName) throws IOException {
		if(input != null)
			input.close();
		input = new BufferedInputStream(new FileInputStream(fileName));
	}

	/**
	 * @throws IllegalArgumentException if xpath is not of the form "/a/b" or "//a/b"
	 */
	public void addEventListener(String xpath, XMLNodeEventListener listener) {
		Path path = paths.get(xpath);
		if(path == null) {
			path = new Path(xpath);
			paths.put(xpath, path);
		}
		path.listeners.add(listener);
	}

	/**
	 * Parses the file given to initFromFile and closes it.
	 */
	public void invoke() throws SAXException, IOException {
		if(input == null)
			throw new IOException("No XML input: initFromFile was not called.");
		try {
			InputSource source = encoding == null ? new InputSource(input) : new InputSource(new InputStreamReader(input, encoding));
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			Handler handler = new Handler();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			parser.parse(source, handler);
		}
		catch(ParserConfigurationException error) {
			throw new SAXException(error);
		}
		finally {
			input.close();
			input = null;
		}
	}

	private String escape(String value, boolean attribute) {
		if(escapeStrategy == EscapeStrategy.ESCAPE_NONE)
			return value;
		boolean special = escapeStrategy != EscapeStrategy.ESCAPE_SYSTEM;
		StringBuilder text = new StringBuilder(value.length() + 16);
		for(int i = 0; i < value.length(); ) {
			int c = value.codePointAt(i);
			i += Character.charCount(c);
			if(c == '&')
				text.append("&amp;");
			else if(c == '<')
				text.append("&lt;");
			else if(c == '>')
				text.append("&gt;");
			else if(c == '"' && (attribute || special))
				text.append("&quot;");
			else if(c == '\'' && special)
				text.append("&apos;");
			else if(c > 127 && escapeStrategy == EscapeStrategy.ESCAPE_ALL)
				text.append("&#").append(c).append(';');
			else
				text.appendCodePoint(c);
		}
		return text.toString();
	}

	private static class Path {
		final boolean anyDepth;
		final String[] steps;
		final List<XMLNodeEventListener> listeners = new ArrayList<XMLNodeEventListener>();

		Path(String xpath) {
			anyDepth = xpath.startsWith("//");
			String rest = xpath.startsWith("/") ? xpath.substring(anyDepth ? 2 : 1) : "";
			steps = rest.split("/", -1);
			for(String step: steps)
				if(step.trim().isEmpty())
					throw new IllegalArgumentException("Unsupported XPath ["+xpath+"]: only /a/b and //a/b are supported.");
		}

		boolean matches(List<String> elements) {
			int from = elements.size() - steps.length;
			if(from < 0 || (!anyDepth && from != 0))
				return false;
			return Arrays.asList(steps).equals(elements.subList(from, elements.size()));
		}
	}

	private static class Capture {
		final StringBuilder xml = new StringBuilder();
		final int depth;
		final List<XMLNodeEventListener> listeners;

		Capture(int depth, List<XMLNodeEventListener> listeners) {
			this.depth = depth;
			this.listeners = listeners;
		}
	}

	private class Handler extends DefaultHandler implements LexicalHandler {
		private final List<String> elements = new ArrayList<String>();
		private final List<Capture> captures = new ArrayList<Capture>();
		// The last start tag still lacks its '>' (it becomes "/>" if the element stays empty).
		private boolean startTagOpen = false;
		private boolean inCData = false;

		private void append(String text) {
			for(Capture capture: captures)
				capture.xml.append(text);
		}

		private void closeStartTag() {
			if(startTagOpen)
				append(">");
			startTagOpen = false;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			closeStartTag();
			elements.add(qName);
			for(Path path: paths.values())
				if(path.matches(elements))
					captures.add(new Capture(elements.size(), new ArrayList<XMLNodeEventListener>(path.listeners)));
			if(captures.isEmpty())
				return;
			StringBuilder tag = new StringBuilder("<").append(qName);
			for(int i = 0; i < attributes.getLength(); i++)
				tag.append(' ').append(attributes.getQName(i)).append("=\"").append(escape(attributes.getValue(i), true)).append('"');
			append(tag.toString());
			startTagOpen = true;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			append(startTagOpen ? "/>" : "</" + qName + ">");
			startTagOpen = false;
			int depth = elements.size();
			elements.remove(depth - 1);
			for(int i = captures.size() - 1; i >= 0; i--) {
				Capture capture = captures.get(i);
				if(capture.depth == depth) {
					captures.remove(i);
					XMLNode node = new XMLNode(capture.xml.toString());
					for(XMLNodeEventListener listener: capture.listeners)
						listener.onData(node);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if(captures.isEmpty())
				return;
			closeStartTag();
			String text = new String(ch, start, length);
			append(inCData ? text : escape(text, false));
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data) {
			closeStartTag();
			append("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
		}

		@Override
		public void startCDATA() {
			closeStartTag();
			append("<![CDATA[");
			inCData = true;
		}

		@Override
		public void endCDATA() {
			append("]]>");
			inCData = false;
		}

		@Override
		public void comment(char[] ch, int start, int length) {
			closeStartTag();
			append("<!--" + new String(ch, start, length) + "-->");
		}

		@Override
		public void startDTD(String name, String publicId, String systemId) {
		}

		@Override
		public void endDTD() {
		}

		@Override
		public void startEntity(String name) {
		}

		@Override
		public void endEntity(String name) {
		}
	}
}
