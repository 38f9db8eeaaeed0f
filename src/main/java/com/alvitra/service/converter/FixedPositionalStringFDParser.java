package com.alvitra.service.converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fixed positional record field descriptor XML parser using SAX parser.
 * Collects the FILETYPE element and each FIELD_NAME element (with its
 * DATATYPE, DEFAULT, START and END attributes) into a Hashtable.
 */
public class FixedPositionalStringFDParser extends DefaultHandler {

  // parameters
  private Hashtable FieldNodes = new Hashtable();
  private InputSource inputSource;
  private XMLReader parser;
  private ByteArrayInputStream XMLStream;
  // flags
  private boolean inFieldElement = false;
  private boolean inTypeElement = false;
  // element node
  private RecordFieldNode fNode;
  // parse mode
  private boolean debug = false;
  /**
   * Field keys are the count as a String ("1", "2", ...), unlike the delimited parser's Integer
   * keys; FixedPositionalStringToXML looks them up the same way.
   */
  private int elementNo = 0;


  /**
   * Constructor. Gets the XMLReader.
   */
  public FixedPositionalStringFDParser(String sourceXML, boolean debugMode)
      throws FactoryConfigurationError, ParserConfigurationException,
      SAXException, IOException {
    debug = debugMode;

    // Get an instance of the parser
    parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    // Do not resolve external entities
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // With both entity features off, the descriptor cannot load external files or URLs.
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Get the source XML as byte stream
    XMLStream = new ByteArrayInputStream(sourceXML.getBytes());
    // Specify the event handler
    parser.setContentHandler(this);
    // DefaultHandler ignores recoverable errors and warnings and throws only on fatal ones.
    parser.setErrorHandler(this);
    // Wrap the byte stream as the parser input
    inputSource = new InputSource(XMLStream);
  }


  /**
   * Invoke SAX parse process.
   */
  public Hashtable invoke()
      throws SAXException, IOException {
    if (debug) {
      System.out.println("*** SAX Parser invoke..");
    }
    parser.parse(inputSource);
    return FieldNodes;
  }


  /**
   * Detect start of an element.
   */
  @Override
  public void startElement(java.lang.String uri, java.lang.String name, java.lang.String qName,
      Attributes atts) {
    if (qName.equalsIgnoreCase("FILETYPE")) {
      inTypeElement = true;
    }
    if (qName.equalsIgnoreCase("FIELD_NAME")) {
      inFieldElement = true;
      // Attribute names match case-insensitively; absent attributes keep RecordFieldNode's initial
      // values.
      fNode = new RecordFieldNode();
      if (atts.getLength() > 0) {
        for (int i = 0; i < atts.getLength(); i++) {
          // Process each attribute
          if (atts.getQName(i).equalsIgnoreCase("DATATYPE")) {
            fNode.DATATYPE = atts.getValue(i).toString();
          }
          if (atts.getQName(i).equalsIgnoreCase("DEFAULT")) {
            fNode.DEFAULT = atts.getValue(i).toString();
          }
          if (atts.getQName(i).equalsIgnoreCase("START")) {
            // A non-numeric START or END throws NumberFormatException out of the parse.
            fNode.START = (new Integer(atts.getValue(i))).intValue();
          }
          if (atts.getQName(i).equalsIgnoreCase("END")) {
            fNode.END = (new Integer(atts.getValue(i))).intValue();
          }
        }
      }
    }
  }


  /**
   * Detect end of an element.
   */
  @Override
  public void endElement(java.lang.String uri, java.lang.String name, java.lang.String qName) {
    if (qName.equalsIgnoreCase("FIELD_NAME")) {
      inFieldElement = false;
    }
    if (qName.equalsIgnoreCase("FILETYPE")) {
      inTypeElement = false;
    }
  }


  /**
   * Detect content of an element.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (inTypeElement) {
      // A later text event inside FILETYPE replaces the earlier value.
      FieldNodes.put("FILETYPE", new String(ch, start, length));
    }
    if (debug) {
      if (inTypeElement) {
        System.out.println("*** FILETYPE: " + FieldNodes.get("FILETYPE"));
      }
    }
    if (inFieldElement) {
      // The text of one FIELD_NAME may come in several events (an entity, a buffer boundary): the
      // first stores the current node under the next numbered key, later ones add to its name.
      if (FieldNodes.get((new Integer(elementNo)).toString()) == fNode) {
        fNode.FIELD_NAME += new String(ch, start, length);
      } else {
        elementNo++;
        fNode.FIELD_NAME = new String(ch, start, length);
        FieldNodes.put((new Integer(elementNo)).toString(), fNode);
      }
      if (debug) {
        RecordFieldNode f = (RecordFieldNode)
            FieldNodes.get((new Integer(elementNo)).toString());
        System.out.print("*** FIELD_NAME=" + f.FIELD_NAME + ", Element " + elementNo);
        System.out.print(", DATATYPE=" + f.DATATYPE);
        System.out.print(", DEFAULT=" + f.DEFAULT);
        System.out.print(", START=" + f.START);
        System.out.print(", END=" + f.END + "\n");
      }
      // Validate character count for Fixed Positional Parsing
      if (fNode.START >= fNode.END) {
        throw new SAXException(
            "Fixed Positional Parser FD Exception: Start Index for field '" +
            (new String(ch, start, length)) +
            "' out of range.");
      }
    }
  }
}
