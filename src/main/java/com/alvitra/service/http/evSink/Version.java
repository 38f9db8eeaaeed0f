package com.alvitra.service.http.evSink;

/**
 * Contains Version information for the HTTP EventSink Service.
 */

public class Version extends com.alvitra.Version
{
    /**
     * Service name used as the prefix of the version string below.
     */
    public static final String SERVICE_NAME = "HTTPEventSink";
    private static final int BUILD = 5;

    public static int getBuild()
    {
        return BUILD;
    }

    public static String getVersionString()
    {
        // Yields, for example, "HTTPEventSink: Release 3.8 b5".
        return SERVICE_NAME+": Release 3.8 b"+BUILD;
    }

    public static String getVendorString()
    {
        return getVersionString()+" Copyright (c) 2015-2024 Example Vendor Inc";
    }
}
