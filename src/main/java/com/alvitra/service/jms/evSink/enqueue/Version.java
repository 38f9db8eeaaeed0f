package com.alvitra.service.jms.evSink.enqueue;

public class Version extends com.alvitra.Version  {

    public static final String SERVICE_NAME = "JmsEnqueue";

    private static final int BUILD = 2;

    public static int getBuild() {return BUILD; }

    /**
     * Yields e.g. "JmsEnqueue: Release 3.8 b2"; major and minor numbers come from the base class.
     */
    public static String getVersionString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;
    }

    public static String getVendorString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2024 Example Vendor Inc";
    }

}
