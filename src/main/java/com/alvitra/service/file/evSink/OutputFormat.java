/*
 * Lists the output encodings that FileWriter switches on when it encodes and writes data.
 */
package com.alvitra.service.file.evSink;

public enum OutputFormat {
	XML,
	JSON,
	SPECIFIC
}
