package com.alvitra.service.hadoop.daemon;

/**
 * Contains Version information for the EVHFDaemon Service.
 */

public class Version extends com.alvitra.Version
{
    /**
     * Service name used as the prefix of the version string below.
     */
    public static final String SERVICE_NAME = "EVHFDaemon";
    private static final int BUILD = 3;

    public static int getBuild()
    {
        return BUILD;
    }

    public static String getVersionString()
    {
        // Yields, for example, "EVHFDaemon: Release 3.8 b3".
        return SERVICE_NAME+": Release 3.8 b"+BUILD;
    }

    public static String getVendorString()
    {
        return getVersionString()+" Copyright (c) 2015-2024 Example Vendor Inc";
    }
}
