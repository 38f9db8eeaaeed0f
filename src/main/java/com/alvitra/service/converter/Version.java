/*
 * Supplies the service display name and a fixed build number, and joins them into a release string
 * and a longer vendor string built from constants.
 */
package com.alvitra.service.converter;

public class Version extends com.alvitra.Version {
	/** Service display name */
	public static final String SERVICE_NAME = "Converter";

	/** Build number */
	private static final int BUILD = 10;

	/**
	 * Return build number
	 *
	 * @return int
	 */
	static public int getBuild() {
		return BUILD;
	}

	static public String getVersionString() {
		// With BUILD at 10 this yields "Converter: Release 3.8 b10".
		return SERVICE_NAME + ": Release 3.8 b" + getBuild();
	}

	static public String getVendorString() {
		return SERVICE_NAME + ": Release 3.8 b" + getBuild() + " Copyright (c) 2015-2024 Northwind Labs";
	}
}
