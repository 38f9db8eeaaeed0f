package com.alvitra.service.ftp.evSource;

/**
 * Defines the service version.
 */
public class Version extends com.alvitra.Version
{
    /**
     * Service name.
     */
    public static final String SERVICE_NAME = "FTPEventSource";

    /**
     * The constant with number of a built version.
     */
    private static final int BUILD = 23;


    /**
     * BUILD is the only figure this class supplies. The 3.8 release number is written directly
     * into both strings below.
     */
    public static int getBuild() {
        return Version.BUILD;
    }

    /**
     * Attain product, version and build information
     */
    public static String getVersionString() {
        // With BUILD 23 this returns "FTPEventSource: Release 3.8 b23". Changing the release means
        // editing this literal and the vendor string.
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;
    }

    /**
     * Get product version with vendor information.
     */
    public static String getVendorString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright " + "(c) 2015-2024" + " " + "Acme Softworks";
    }
}
