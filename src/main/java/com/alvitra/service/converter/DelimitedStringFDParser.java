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
 * Delimited record field descriptor XML parser using SAX parser.
 * Collects the FILETYPE element and each FIELD_NAME element (with its
 * DATATYPE and DEFAULT attributes) into a Hashtable.
 */
public class DelimitedStringFDParser extends DefaultHandler {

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
   * Counts field text events; each count becomes an Integer key 1, 2, 3 in FieldNodes, alongside
   * the String key FILETYPE.
   */
  private int elementNo = 0;

  /**
   * Constructor. Gets the XMLReader.
   */
  public DelimitedStringFDParser(String sourceXML, boolean debugMode)
      throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
    debug = debugMode;

    // Get an instance of the parser
    parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    // Do not resolve external entities
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // With both entity features off, the descriptor cannot pull in external files or URLs.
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
      // A fresh node for each FIELD_NAME; attribute names match case-insensitively, and an absent
      // DATATYPE or DEFAULT keeps RecordFieldNode's initial value.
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
  public void characters(char[] ch, int start, int length) {
    if (inTypeElement) {
      // A later text event inside FILETYPE replaces the earlier value.
      FieldNodes.put("FILETYPE", new String(ch, start, length));
    }
    if (debug && inTypeElement) {
      System.out.println("*** FILETYPE: " + FieldNodes.get("FILETYPE"));
    }
    if (inFieldElement) {
      // Each FIELD_NAME becomes the next numbered field, so field numbers follow document order.
      // Its text may come in several events (an entity, a buffer boundary): later ones add to
      // the name.
      if (FieldNodes.get(new Integer(elementNo)) == fNode) {
        fNode.FIELD_NAME += new String(ch, start, length);
      } else {
        elementNo++;
        fNode.FIELD_NAME = new String(ch, start, length);
        FieldNodes.put(new Integer(elementNo), fNode);
      }
      if (debug) {
        RecordFieldNode f = (RecordFieldNode) FieldNodes.get(new Integer(elementNo));
        System.out.print("*** FIELD_NAME=" + f.FIELD_NAME + ", Element " + elementNo);
        System.out.print(", DATATYPE=" + f.DATATYPE);
        System.out.print(", DEFAULT=" + f.DEFAULT + "\n");
      }
    }
  }

}
