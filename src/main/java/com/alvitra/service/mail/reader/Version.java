/*
 * Reports the mail reader's fixed release and build as strings built from the service name and
 * build number.
 */
package com.alvitra.service.mail.reader;

/**
 * Version Number
 *
 */
public class Version  extends com.alvitra.Version
{


    public static final String SERVICE_NAME = "MailReader";
    private static final int BUILD = 7;

    public static int getBuild()
    {
        return BUILD;
    }

    public static String getVersionString()
    {
        // With BUILD at 7 this gives "MailReader: Release 3.8 b7".
        String result = SERVICE_NAME + ": Release 3.8 " + "b" + BUILD;

        return (result);
    }

    public static String getVendorString()
    {
        String result = SERVICE_NAME + ": Release 3.8 " + "b" + BUILD + " Copyright (c) 2015-2024 Example Vendor Inc.";

        return (result);
    }
}
