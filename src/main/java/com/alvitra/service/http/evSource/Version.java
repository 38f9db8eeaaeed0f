/*
 * Supplies the build number and version strings that HTTPEventSource reports through its version
 * methods.
 */
package com.alvitra.service.http.evSource;

public class Version extends com.alvitra.Version
{
    public static final String SERVICE_NAME = "HTTPEventSource";
    /**
     * Returned by getBuild and appended after the release number in both strings.
     */
    private static final int BUILD = 1;

    public static int getBuild()
    {
        return(BUILD);
    }

    public static String getVersionString()
    {
        return(SERVICE_NAME + ": Release 3.8 b" + BUILD);
    }

    public static String getVendorString()
    {
        return(SERVICE_NAME + ": Release 3.8 b" + BUILD +
                " Copyright (c) 2015-2024 Northwind Labs");
    }
}
