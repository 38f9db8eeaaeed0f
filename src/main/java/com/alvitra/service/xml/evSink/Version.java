package com.alvitra.service.xml.evSink;

/**
 * <p>
 * Title: Version.java
 * </p>
 * <p>
 * Description: Version Numbers for XMLEventSink service.
 * </p>
 */
public class Version extends com.alvitra.Version {

	public static final String SERVICE_NAME = "XMLEventSink";
	/**
	 * Build number used by getBuild and both version strings; XMLEventSink reports it as its minor
	 * build.
	 */
	private static final int BUILD = 9;

	public static int getBuild() {
		return BUILD;
	}

	public static String getVersionString() {
		return SERVICE_NAME + ": Release 3.8 b" + BUILD;
	}

	public static String getVendorString() {
		return SERVICE_NAME + ": Release 3.8 b" + BUILD
				+ " Copyright (c) 2015-2024 Example Vendor";
	}
}
