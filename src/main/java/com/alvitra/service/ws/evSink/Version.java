/*
 * Gives the web service invoker's build number and release strings, built from SERVICE_NAME and
 * BUILD; getVersionString, for example, returns "WebServiceRequest: Release 3.8 b15".
 */
package com.alvitra.service.ws.evSink;

public class Version
        extends com.alvitra.Version
{

    public static final String SERVICE_NAME = "WebServiceRequest";
    private static final int BUILD = 15;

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
