package com.alvitra.service.error.evSink.sco;

/**
 * Represents SCO configuration property names.
 *
 */
public interface SCOProperties {
	
	/** Error handler plugin object. */
	public static final String ERROR_HANDLER_PLUGIN = "plugin";
}
