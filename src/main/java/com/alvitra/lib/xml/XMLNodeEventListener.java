package com.alvitra.lib.xml;

/**
 * Receives the XML fragments that match its XPath.
 */
public interface XMLNodeEventListener {

	String getXPath();

	void onData(XMLNode node);
}
