/*
 * Names the forms an object takes: a plain object, or XML or JSON text or encoded bytes.
 */
package com.alvitra.service.mapper.evSink;

public enum DataFormat
{
	DATA_OBJECT,
	XML_DOCUMENT,
	XML_ARRAY,
	JSON_DOCUMENT,
	JSON_ARRAY
}
