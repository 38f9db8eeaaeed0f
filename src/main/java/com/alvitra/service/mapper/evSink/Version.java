/*
 * Supplies the service name and build number, and builds the version and vendor strings from them.
 */
package com.alvitra.service.mapper.evSink;

/**
 * Represents version of this service being built.  
 */

public class Version extends com.alvitra.Version
{
	public static final String SERVICE_NAME = "SemanticMapper";
	
	private static final int BUILD = 15;
	
	public static int getBuild()
	{
		return BUILD;
	}
	
	public static String getVersionString()
	{
		// With BUILD at 15, this yields "SemanticMapper: Release 3.8 b15".
		return SERVICE_NAME + ": Release 3.8 b" + BUILD;
	}
	
	public static String getVendorString()
	{
		return getVersionString() + " Copyright (c) 2015-2024 Example Software Corp"; 
	}
}
