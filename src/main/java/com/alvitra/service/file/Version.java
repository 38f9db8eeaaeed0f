package com.alvitra.service.file;

/**
 * Version information for the FileEventSource Service.
 */
public class Version extends com.alvitra.Version {
    /** The name for the service */
    public static final String SERVICE_NAME = "FileEventSource";
    
    /** The build number for the service */
    private final static int BUILD = 5;

    /**
     * Returns the build number for the FileEventSource Service as an <code>int</code>.
     *
     * @return The build number.
     */
    public static int getBuild() {
        // This must match the "b5" in the strings below, which are written out by hand and not
        // built from BUILD.
        return BUILD;
    }

    /**
     * Returns the version string for the FileEventSource Service.
     *
     * @return The version string for the FileEventSource Service.
     */
    public static String getVersionString() {
        // These static methods hide, not override, the parent's. Calls through this class name get
        // these values.
        return "FileEventSource: Release 3.8 b5";
    }

    /**
     * Returns the vendor string for the FileEventSource Service.  Includes the
     * version string and copyright string.
     *
     * @return The vendor string for the FileEventSource Service.
     */
    public static String getVendorString() {
        return "FileEventSource: Release 3.8 b5 Copyright (c) 2015-2024 AlviTra Technologies";
    }
}
