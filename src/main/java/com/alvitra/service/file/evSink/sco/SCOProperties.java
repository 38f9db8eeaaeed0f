/*
 * Names the configuration property keys a file sink reads: output file name, append mode, custom
 * serializer, output format, charset and event payload.
 */
package com.alvitra.service.file.evSink.sco;

public interface SCOProperties {
	public static final String FILE_NAME		= "file.name";
	public static final String APPEND_MODE		= "append.mode";
	public static final String CUSTOM_SERIALIZER= "custom.serializer";
	public static final String OUTPUT_FORMAT	= "output.format";
	public static final String CHARSET			= "charset";
	public static final String EVENT_PAYLOAD	= "event.payload";
}
