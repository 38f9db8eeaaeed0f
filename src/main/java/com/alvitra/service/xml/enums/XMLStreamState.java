package com.alvitra.service.xml.enums;

/**
 * 
 * <p>
 * Title: XMLStreamState.java
 * </p>
 * <p>
 * Description:
 * </p>
 * XMLStreamState enumeration, which represents the state of current xml stream.
 */
public enum XMLStreamState {
	/**
	 * Indicates, that xml stream has been opened.
	 */
	OPENED,
	/**
	 * Indicates, that xml stream has been closed successfully.
	 */
	CLOSED,
	/**
	 * Indicates, that xml stream has been aborted (indicates, that stream has
	 * been closed with an exception).
	 */
	ABORTED;
}
