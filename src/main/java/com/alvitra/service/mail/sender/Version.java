/*
 * Reports the mail sender service's name, build number and release strings, each built by
 * appending the build constant, so the version string ends in b18.
 */
package com.alvitra.service.mail.sender;

public class Version extends com.alvitra.Version
{
    public static final String SERVICE_NAME = "MailSender";
    private static final int BUILD = 18;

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
        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2024 Example Software";
    }
}
