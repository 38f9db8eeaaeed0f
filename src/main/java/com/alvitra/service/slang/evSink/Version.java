/*
 * Supplies the build number and release strings behind SlangQueryService's version getters,
 * extending the base Version class; for example, getVersionString returns "SlangQuery: Release 3.8
 * b2".
 */
package com.alvitra.service.slang.evSink;

public class Version
        extends com.alvitra.Version
{
    public static final String SERVICE_NAME = "SlangQuery";

    private static final int BUILD = 2;

    /**
     * Returns the minor build number.
     * 
     * @return The build number.
     */
    public static int getBuild()
    {
        return BUILD;
    }

    public static String getVersionString()
    {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;
    }

    public static String getVendorString()
    {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2024 Example Vendor Inc.";
    }
}
