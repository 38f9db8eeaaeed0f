package com.alvitra.service.error.evSink;

/**
 * Current version information.
 */
public class Version extends com.alvitra.Version 
{
    /** 
     * Identify service name. 
     */
	public static final String SERVICE_NAME = "ErrorHandler";
    
    /** 
     * Build version.
     */
	private final static int BUILD = 4;
	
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
		// The left operand is already a String, so '.' is appended as a character, not added
		// numerically. Example: "ErrorHandler: Release <major>.<minor> b4".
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
