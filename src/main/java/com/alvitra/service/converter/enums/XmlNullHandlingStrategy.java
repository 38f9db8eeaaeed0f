package com.alvitra.service.converter.enums;

/**
 * This enum defines the approaches to generating XML for null values.
 *  
 */
public enum XmlNullHandlingStrategy
{
	/**
	 * Explicitly set the value of the node to "NULL", with no namespace attribute.
	 * 
	 * Example:
	 * <dob>NULL</dob>
	 */
	EXPLICIT_NULL,
	
	/**
	 * Explicitly set the value of the node to "NULL", with the namespace attribute
	 * xsi:nil="true".
	 * 
	 * Example:
	 * <dob xsi:nil="true">NULL</dob>
	 */
	EXPLICIT_XSI_NIL,
	
	/**
	 * Set the value of the node to an empty string.
	 * 
	 * Example:
	 * <dob></dob>
	 * 
	 * Note: An important difference to note in the above strategies is as how the 
	 * element representing a null value appears in the resulting XML tree.  
	 * Designers must ensure compatibility with downstream components that may consume 
	 * the XML.
	 */
	EMPTY_STRING,
	
	/**
	 * Use the value that is set as the default for the field in the XSD.
	 * 
	 * Example (default 'a'):
	 * <season>a</season>
	 */
	DEFAULT
}
