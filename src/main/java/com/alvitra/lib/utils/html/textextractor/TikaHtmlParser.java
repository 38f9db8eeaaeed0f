package com.alvitra.lib.utils.html.textextractor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.JSoupParser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Extracts the plain text of an HTML document (or of plain text, which passes through) with
 * Tika's HTML parser.
 */
public class TikaHtmlParser
{
	private final JSoupParser parser = new JSoupParser();

	public String parse(String html) throws Exception
	{
		BodyContentHandler handler = new BodyContentHandler(-1);
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, "text/html; charset=UTF-8");
		parser.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), handler, metadata, new ParseContext());
		return handler.toString();
	}
}
