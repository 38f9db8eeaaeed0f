/*
 * Checks how DelimitedStringToXML and FixedPositionalStringToXML turn one line into an element
 * named after the record. Each field becomes one child element on its own line, following an XML
 * descriptor that gives field names, defaults and, for positional lines, a type and position. The
 * cases cover defaults, empty fields, short lines, bad numbers, field names built from character
 * references, and descriptor ranges rejected at construction.
 */
package com.alvitra.service.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class StringToXMLTest {

	@Test
	void delimitedRecordFollowsItsDescriptor() throws Exception {
		// Three fields, with CITY defaulting to "x", split on commas.
		DelimitedStringToXML converter = new DelimitedStringToXML("<X><FILETYPE>DELIMITED</FILETYPE><FIELD_NAME>ID</FIELD_NAME>"
				+ "<FIELD_NAME>NAME</FIELD_NAME><FIELD_NAME DEFAULT=\"x\">CITY</FIELD_NAME></X>", "REC", ",", false);
		// The ampersand in the value is written escaped. The blank CITY is not part of this
		// assertion.
		String xml = converter.parse("1,Bob & Co, ");
		assertTrue(xml.contains("<REC>") && xml.contains("<ID>1</ID>") && xml.contains("<NAME>Bob &amp; Co</NAME>"), xml);
		// A line with fewer fields than the descriptor gives null rather than a partial record.
		assertNull(converter.parse("1,Bob"));
		// an empty field between two delimiters keeps its place
		assertTrue(converter.parse("2,,").endsWith("<ID>2</ID>\n<NAME>null</NAME>\n<CITY>x</CITY>\n</REC>"));
		// Without a descriptor, children are named FIELD_1, FIELD_2 and so on, and an empty field
		// becomes "NULL".
		assertTrue(new DelimitedStringToXML("REC", ",", false).parse("a,,c").contains("<FIELD_2>NULL</FIELD_2>\n<FIELD_3>c</FIELD_3>"));
		assertTrue(new DelimitedStringToXML("<X><FILETYPE>DELIMITED</FILETYPE><FIELD_NAME>ORDER&#95;ID</FIELD_NAME></X>", "REC", ",", false)
				.parse("A01").endsWith("<REC>\n<ORDER_ID>A01</ORDER_ID>\n</REC>"));
	}

	@Test
	void fixedPositionalRecordFollowsItsDescriptor() throws Exception {
		// START is inclusive and END exclusive: 0..3 takes "042" and 3..8 takes "Bob  ". The
		// INTEGER type checks ID, yet the text is written as given, with its leading zero.
		FixedPositionalStringToXML converter = new FixedPositionalStringToXML("<X><FILETYPE>FIXED_POSITIONAL</FILETYPE>"
				+ "<FIELD_NAME DATATYPE=\"INTEGER\" START=\"0\" END=\"3\">ID</FIELD_NAME>"
				+ "<FIELD_NAME START=\"3\" END=\"8\" DEFAULT=\"none\">NAME</FIELD_NAME></X>", "REC", false);
		String xml = converter.parse("042Bob  ", true, true);
		assertTrue(xml.contains("<ID>042</ID>") && xml.contains("<NAME>Bob</NAME>"), xml);
		// A NAME of only spaces counts as empty, so the default "none" is written.
		assertTrue(converter.parse("042     ", true, true).contains("<NAME>none</NAME>"));
		// A line shorter than the last END, or a non-numeric INTEGER field, gives IOException.
		assertThrows(IOException.class, () -> converter.parse("042", true, true));
		assertThrows(IOException.class, () -> converter.parse("04xBob  ", true, true));
		// a name whose text comes in several parts (here a character reference) is one field
		assertTrue(new FixedPositionalStringToXML("<X><FILETYPE>FIXED_POSITIONAL</FILETYPE><FIELD_NAME START=\"0\" END=\"3\">"
				+ "ORDER&#95;ID</FIELD_NAME></X>", "REC", false).parse("A01", false, false).endsWith("<REC>\n<ORDER_ID>A01</ORDER_ID>\n</REC>"));

		// A START greater than END is refused while the descriptor is read, inside the
		// constructor.
		SAXException range = assertThrows(SAXException.class, () -> new FixedPositionalStringToXML(
				"<X><FILETYPE>FIXED_POSITIONAL</FILETYPE><FIELD_NAME START=\"5\" END=\"3\">A</FIELD_NAME></X>", "REC", false));
		assertTrue(range.getMessage().contains("Start Index for field 'A' out of range"));
	}
}
