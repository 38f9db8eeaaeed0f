package com.alvitra.service.converter;

/**
 * Set of properties used by delimited converter service.
 *
 */
public interface SCOProperties 
{
	/** Converter name */
	static final public String CONVERTER_PLUGIN = "converter.plugin";
}
