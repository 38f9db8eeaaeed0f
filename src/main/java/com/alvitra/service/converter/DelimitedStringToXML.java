package com.alvitra.service.converter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Objective: Convert a Delimited string to an XDoc format.
 *
 */
public class DelimitedStringToXML {

  // working variables
  private Hashtable fieldList;
  private StringTokenizer TOKENIZER;
  private String DELIMITER;
  private String TOPELEMENT = "DELIMITED.RECORD";
  private int currentField = 0;
  private boolean hasMFD = false;
  private DelimitedStringFDParser fdParser;
  private int fieldCount = 0;
  private String XDoc;
  private boolean DEBUG = false;

  /**
   * Constructor without Descriptor Template.
   */
  public DelimitedStringToXML(String topElement, String delimiter, boolean debug)
      throws IOException {
    super();

    DELIMITER = delimiter;
    // Here topElement is taken as given, even null or empty; the template constructor keeps
    // DELIMITED.RECORD in that case.
    TOPELEMENT = topElement;
    DEBUG = debug;

    if (delimiter == null) {
      throw new IOException("DelimitedStringToXML constructor error: Delimiter may not be null.");
    }

    if (DEBUG) {
      System.out.println("\n*** DelimitedStringToXML (no Template) File Type: DELIMITED Build (14)");
    }
  }


  /**
   * Constructor with Descriptor Template.
   */
  public DelimitedStringToXML(String mfdXML, String topElement, String delimiter, boolean debug)
      throws SAXException, ParserConfigurationException, FactoryConfigurationError, IOException {
    super();

    DELIMITER = delimiter;
    hasMFD = true;
    DEBUG = debug;

    if (mfdXML == null) {
      throw new IOException(
          "DelimitedStringToXML constructor error: Descriptor Template may not be null.");
    }
    if (delimiter == null) {
      throw new IOException(
          "DelimitedStringToXML constructor error: Delimiter may not be null.");
    }

    if (topElement != null && !topElement.equals("")) {
      TOPELEMENT = topElement;
    }

    // Parse the MFD into a Hashtable
    fdParser = new DelimitedStringFDParser(mfdXML, false);
    // Keys are Integers 1 to n from the descriptor parser; parse looks fields up by that same
    // Integer.
    fieldList = new Hashtable(fdParser.invoke());

    // Exit if the descriptor is of the wrong type
    if (!((String) fieldList.get("FILETYPE")).equalsIgnoreCase("DELIMITED")) {
      throw new IOException(
          "DelimitedStringToXML descriptor type error: Parser File Descriptor not DELIMITED.");
    }
    if (DEBUG) {
      System.out.println("\n*** DelimitedStringToXML (with Template) File Type: " +
          fieldList.get("FILETYPE") + " Build (14)");
    }
    // Once FILETYPE is removed only field entries remain, so the size equals the field count.
    fieldList.remove("FILETYPE"); // Remove the non-Field element from the Hashtabl
    fieldCount = fieldList.size();
    if (DEBUG) {
      System.out.println("\n** DelimitedStringToXML (with Template). Field Count: " + fieldCount);
    }
  }


  /**
   * Validate the number of elements found in an input stream
   */
  public boolean validateElementCount(String record, int count) {
    // Each character of DELIMITER is a separator, and an empty field counts: with a comma, "a,,b"
    // counts 3.
    if (tokenize(record).size() != count) {
      return false;
    } else {
      return true;
    }
  }


  /**
   * Validate the number of fields found in a record string to the number of elements in the template
   */
  public boolean validateElementsToTemplate(String record) {
    if (!hasMFD) {
      return true;
    } else {
      if (tokenize(record).size() != fieldList.size()) {
        return false;
      } else {
        return true;
      }
    }
  }


  /**
   * Get the number of record fields for this record type
   */
  public int getTemplateFieldCount() {
    if (hasMFD) {
      return fieldCount;
    } else {
      // -1 marks that no template was given.
      return -1;
    }
  }


  /**
   * Parse contents
   *
   * @return String XDoc representation of record
   */
  public String parse(String record) {
    // reset values
    XDoc = null;
    currentField = 0;

    XDoc = new String("<?xml version=\"1.0\"?>\n");
    XDoc += "<" + TOPELEMENT + ">\n";
    Vector tokens = tokenize(record);
    Enumeration elements = tokens.elements();

      // With a template, the token count must equal the field count or null is returned, so token
      // i always maps to field key i.
      if (hasMFD) {
      // return null on a field count mismatch (we don't want to unbalance the fields)
      if (tokens.size() != fieldList.size()) {
        return null;
      }
      // build the XDoc
      RecordFieldNode fNode;
      while (elements.hasMoreElements()) {
        currentField++;
        fNode = (RecordFieldNode) fieldList.get(new Integer(currentField));
        String dataElement = elements.nextElement().toString();

        // Blank or whitespace-only tokens take the field's DEFAULT; without a template they become
        // the text NULL.
        if (dataElement.trim().equals("")) {
          dataElement = fNode.DEFAULT;
        }
            XDoc += "<" + fNode.FIELD_NAME + ">" + escapeText(dataElement) + "</" + fNode.FIELD_NAME + ">\n";
          }
      XDoc += "</" + TOPELEMENT + ">";
    } else { // no FD
      while (elements.hasMoreElements()) {
        currentField++;
        String dataElement = elements.nextElement().toString();
        if (dataElement.trim().equals("")) {
          dataElement = "NULL";
        }
        XDoc += "<FIELD_" + currentField + ">" + escapeText(dataElement) + "</FIELD_" + currentField + ">\n";
      }
      XDoc += "</" + TOPELEMENT + ">";
    }

    return XDoc;
  }


  /**
   * Split a record into its fields at each character of DELIMITER, keeping empty fields: with a
   * comma, "a,,b" gives "a", "" and "b".
   */
  private Vector tokenize(String record) {
    Vector tokens = new Vector();
    String token = "";
    TOKENIZER = new StringTokenizer(record, DELIMITER, true);
    while (TOKENIZER.hasMoreTokens()) {
      String next = TOKENIZER.nextToken();
      // With returnDelims, a delimiter comes back alone as a one-character token.
      if (DELIMITER.indexOf(next) >= 0) {
        tokens.add(token);
        token = "";
      } else {
        token = next;
      }
    }
    tokens.add(token);
    return tokens;
  }


  /**
   * Encode character data for use as XML element content.
   */
  private static String escapeText(String text) {
    // Escapes only &, < and >, which is enough for element text; a null input returns null.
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
