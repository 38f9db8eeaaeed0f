/*
 * Supplies FileWriter's service name and fixed release numbers, and builds display strings from
 * them.
 */
package com.alvitra.service.file.evSink;

public class Version extends com.alvitra.Version {
	
	public static final String SERVICE_NAME = "FileWriter";	
	private final static int BUILD = 2;
	
	public static int getMajorVersion() { return 3; }
	public static int getMinorVersion() { return 8; }
	public static int getBuild() { return BUILD; }
	
	/**
	 * Yields "FileWriter: Release 3.8 b2".
	 */
	public static String getVersionString() {
		return SERVICE_NAME + ": Release " + 3 + "." + 8 + " b" + BUILD;
	}
	
	public static String getVendorString() { 
		return SERVICE_NAME + ": Release " + 3 + "." + 8 + " b" + BUILD +
				" Copyright (c) 2015-2024 Northwind Labs";
	}
}
