package com.alvitra.service.evfsd.evSource;

/**
 * Version.
 */
public class Version extends com.alvitra.Version 
{
    /** 
     * Identify service name. 
     */
	public static final String SERVICE_NAME = "EVFSDaemon";
    
    /** 
     * Build version.
     */
	private final static int BUILD = 15;
	
	/**
	 * Get build number.
	 * @return int
	 */
	public static int getBuild() { return(BUILD); }
	
	/**
	 * Return version.
	 * @return String
	 */
	public static String getVersionString() { 
		// Same format as the error handler's version string. Example: "EVFSDaemon: Release
		// <major>.<minor> b15".
		return SERVICE_NAME + ": Release " + MAJOR_VERSION + '.' + MINOR_VERSION + " b" + BUILD;
	}
	
	/**
	 * Return complete vendor information.
	 * @return String
	 */
	public static String getVendorString() { 
		return SERVICE_NAME + ": Release " 
			+ MAJOR_VERSION + '.' + MINOR_VERSION + " b" + BUILD 
			+ ' ' + VENDOR_COPYRIGHT;
	}   
}
