package com.alvitra.service.jms.evSource.dequeue;

/**
 * <P>
 * Version and build identifier for JmsDequeue service.
 * 
 */
public class Version extends com.alvitra.Version {

	/** Service name constant. */
	public static final String SERVICE_NAME = "JmsDequeue";
	private static final int BUILD = 2;

	/**
	 * Returns the build component of the version of this service.
	 * @return service version build component
	 */ 
	public static int getBuild() {
		return BUILD;
	}

	/** 
	 * Returns a string representation of this service's version. 
	 * @return the full version string of this service.
	 */ 
	public static String getVersionString() {
		return "JmsDequeue: Release 3.8 b2";
		}

	/**
	 * Returns the vendor string for this service.
	 * @return the vendor string for this service.
	 */
	public static String getVendorString() {
		return "JmsDequeue: Release 3.8 b2 Copyright (c) 2015-2024 Example Vendor Inc.";
		}
}
