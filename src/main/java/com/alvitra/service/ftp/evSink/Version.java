package com.alvitra.service.ftp.evSink;

/**
 * Defines the service version.
 */
public class Version extends com.alvitra.Version
{
    /**
     * Service name.
     */
    public static final String SERVICE_NAME = "FTPEventSink";

    /**
     * The constant with number of a built version.
     */
    private static final int BUILD = 19;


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
        // With BUILD 19 this returns "FTPEventSink: Release 3.8 b19". Changing the release means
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
