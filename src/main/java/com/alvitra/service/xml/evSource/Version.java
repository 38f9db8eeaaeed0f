/*
 * Supplies the XMLEventSource service's name, fixed build number and the version and vendor text
 * that the service reports.
 */
package com.alvitra.service.xml.evSource;

public class Version extends com.alvitra.Version {
    public static final String SERVICE_NAME = "XMLEventSource";
    private static final int BUILD = 20;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVersionString() {
        return SERVICE_NAME+": Release 3.8 b"+BUILD;
    }

    public static String getVendorString() {
        return SERVICE_NAME+": Release 3.8 b"+BUILD+" Copyright (c) 2015-2024 Acme Systems";
    }
}
