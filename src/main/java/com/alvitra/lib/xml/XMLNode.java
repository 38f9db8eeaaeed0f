package com.alvitra.lib.xml;

/**
 * One matched element with its whole subtree.
 */
public class XMLNode {
	private final String xdoc;

	XMLNode(String xdoc) {
		this.xdoc = xdoc;
	}

	/**
	 * The fragment as XML text, without a declaration, escaped by the source's strategy.
	 */
	public String getXDoc() {
		return xdoc;
	}
}
