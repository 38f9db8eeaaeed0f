package com.alvitra.service.converter;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Objective: Convert a Fixed Positional Delimiter record to an XDoc format.
 */
public class FixedPositionalStringToXML {

  // working variables
  private Hashtable fieldList;
  private String TOPELEMENT = "POSITIONAL.RECORD";
  private int currentField = 0;
  private boolean hasPFD = false;
  private FixedPositionalStringFDParser fdParser;
  private int fieldCount = 0;
  private String XDoc;
  private boolean DEBUG = false;

  /**
   * Constructor without Descriptor.
   */
  public FixedPositionalStringToXML(String topElement, boolean debug) {
    super();

    // A null or empty topElement keeps POSITIONAL.RECORD.
    if (topElement != null && !topElement.equals("")) {
      TOPELEMENT = topElement;
    }

    // without a pfd, just enclose the string in XML form
    hasPFD = false;

    DEBUG = debug;
  }


  /**
   * Constructor with Descriptor.
   */
  public FixedPositionalStringToXML(String pfdXML, String topElement, boolean debug)
      throws SAXException, ParserConfigurationException,
      IOException, FactoryConfigurationError {
    super();

    // Exit if no pfd
    if (pfdXML == null) {
      throw new IOException(
          "FixedPositionalToXML constructor error: Parser File Descriptor may not be null.");
    }

    if (topElement != null && !topElement.equals("")) {
      TOPELEMENT = topElement;
    }

    hasPFD = true;
    DEBUG = debug;

    // Parse the PFD into a Hashtable
    fdParser = new FixedPositionalStringFDParser(pfdXML, DEBUG);
    // Keys are the Strings "1" to "n" from the descriptor parser; parse looks up each field by its
    // number as a String.
    fieldList = new Hashtable(fdParser.invoke());

    // Exit if the descriptor is of the wrong type
    if (!((String) fieldList.get("FILETYPE")).equalsIgnoreCase("FIXED_POSITIONAL")) {
      throw new IOException(
          "*** FixedPositionalToXML descriptor type error: Parser File Descriptor not FIXED_POSITIONAL.");
    }
    if (DEBUG) {
      System.out.println("*** FixedPositionalStringToXML File Type: " +
          fieldList.get("FILETYPE") + " Build (26)");
    }
    fieldList.remove("FILETYPE"); // Remove the non-Field element from the Hashtabl

    // Counted after FILETYPE is removed, so it covers field entries only; parse walks keys 1 to
    // fieldCount.
    fieldCount = fieldList.size();
  }


  /**
   * Parse contents
   *
   * @return String XDoc representation of record
   */
  public String parse(String record, boolean validateTypes, boolean setDefaults)
      throws IOException {

    // reset values
    String value = "";
    XDoc = null;
    currentField = 0;
    XDoc = new String("<?xml version=\"1.0\"?>\n");
    XDoc += "<" + TOPELEMENT + ">\n";

    // A blank record skips all field handling and yields a single DATA element holding the text
    // null, even with a descriptor.
    if (record.trim().equals("")) {
      XDoc += "<DATA>null</DATA>\n</" + TOPELEMENT + ">";
      return XDoc;
    }

    if (hasPFD) { // parse rules exists
      if (DEBUG) {
        System.out.println("*** FixedPositionalStringToXML uses PFD");
      }

      RecordFieldNode dataElement;
      while (currentField != fieldCount) {
        currentField++;

        if (DEBUG) {
          System.out.println("*** FixedPositionalStringToXML getting element: " +
              currentField);
        }
        // get the parser node
        dataElement = (RecordFieldNode)
            fieldList.get((new Integer(currentField)).toString());
        if (DEBUG) {
          System.out.println("*** FixedPositionalStringToXML obtained element: " +
              dataElement.FIELD_NAME);
        }
        // validate the substring index range
        if (dataElement.END > record.length()) {
          // END may equal the record length, since substring treats its end index as exclusive.
          throw new IOException(
              "Fixed Positinal Delimiter Exception: Substring index " +
              dataElement.END + " exceeds record length " + record.length());
        }
        // extract the value
        if (DEBUG) {
          System.out.println("*** FixedPositionalStringToXML extracting element..");
        }
        // Zero-based, START inclusive, END exclusive: START=2, END=5 on "ABCDEFG" gives "CDE".
        value = record.substring(dataElement.START, dataElement.END);
        // has this element a value ?
        if ((value.trim().equals("")) && setDefaults) {
          if (DEBUG) {
            System.out.println("*** FixedPositionalStringToXML setting default for element '" +
                dataElement.FIELD_NAME + "'");
          }
          // Defaults apply only to blank fields and only when setDefaults is true; the default is
          // trimmed.
          value = dataElement.DEFAULT.trim();
        }
        // Only INTEGER, FLOAT, DOUBLE and LONG are checked; other DATATYPE values pass unchecked.
        // A parse failure becomes an IOException naming the field.
        if (validateTypes) { // validate the data type of the current field

          if (DEBUG) {
            System.out.println("*** FixedPositionalStringToXML validating Data Types.");
          }
          try {
            if (dataElement.DATATYPE.equalsIgnoreCase("INTEGER")) {
              Integer.parseInt(value.trim());
            }
            if (dataElement.DATATYPE.equalsIgnoreCase("FLOAT")) {
              Float.parseFloat(value.trim());
            }
            if (dataElement.DATATYPE.equalsIgnoreCase("DOUBLE")) {
              Double.parseDouble(value.trim());
            }
            if (dataElement.DATATYPE.equalsIgnoreCase("LONG")) {
              Long.parseLong(value.trim());
            }
          } catch (NumberFormatException ne) {
            throw new IOException(dataElement.DATATYPE + " Conversion Exception on Field '" +
                dataElement.FIELD_NAME + "', " + ne.getMessage());
          }
        }
        // build the XDoc
        XDoc += "<" + dataElement.FIELD_NAME + ">" + escapeText(value.trim()) + "</" + dataElement.FIELD_NAME +
            ">\n";
      }
    } else { // no parse rules (quick and dirty)
      // Without a descriptor the whole record, untrimmed, goes into one DATA element.
      XDoc += "<DATA>" + escapeText(record) + "</DATA>\n";
    }
    XDoc += "</" + TOPELEMENT + ">";
    return XDoc;
  }


  /**
   * Encode character data for use as XML element content.
   */
  private static String escapeText(String text) {
    // Escapes only &, < and >, which is enough for element content; null in gives null out.
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
