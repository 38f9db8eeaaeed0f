package com.alvitra.service.dbms.evSource;

/** Version class 
 *
 * <p>
 * This class contains information about a current version.
 */
public class Version extends com.alvitra.Version{
	
	public static final String SERVICE_NAME = "DBEventSource";
	
	/**
	 * Build number of this release.
	 */
	private static final int	BUILD = 38;
	
	public static int getBuild() {
		return BUILD;
	}
	
	public static String getVersionString() {
		return SERVICE_NAME + ": Release 3.8 b" + BUILD;
	}

	public static String getVendorString() {
		return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2024 Acme Systems";
	}
}
