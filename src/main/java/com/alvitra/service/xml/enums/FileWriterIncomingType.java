package com.alvitra.service.xml.enums;

/**
 * <p>
 * Title: FileWriterIncomingType
 * </p>
 * <p>
 * Description:
 * </p>
 * Enumeration of available incoming data types for File Writer Service.
 */
public enum FileWriterIncomingType {
	/**
	 * Document mode writes one file per event; fragment mode appends events into an open stream.
	 */
	XML_DOCUMENT, XML_FRAGMENT;
}
