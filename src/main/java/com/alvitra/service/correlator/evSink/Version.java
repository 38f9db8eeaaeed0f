package com.alvitra.service.correlator.evSink;

/**
 * <table width="100%" border="0" cellpadding="6" cellspacing="0">
 *
 *
 * <tr>
 * <td width="33%">Package:</td>
 * <td>com.alvitra.service.correlator.evSink</td>
 * </tr>
 * <tr>
 * <td width="33%">Schedule:</td>
 * <td>inherits</td>
 * </tr>
 * <tr>
 * <td width="33%">Object Name:</td>
 * <td>Version </td>
 * </tr>
 * </table>
 * <p/>
 * Class provides the version information of the Correlator service.
 * Each time the release changes this class must be updated
 * accordingly.
 */
public class Version extends com.alvitra.Version {
    /**
     * Name of the service, unique in a single process..
     */
    public static final String SERVICE_NAME = "EventCorrelator";
    /**
     * The build number of this service.
     */
    private static final int BUILD = 5;

    /**
     * @return the service build number..
     */
    public static int getBuild() {
        // Always returns the BUILD constant; bump BUILD for every new build of this service.
        return BUILD;
    }

    /**
     * @return the string representing software version and build.
     */
    public static String getVersionString() {
        // Produces e.g. "EventCorrelator: Release 3.8 b5"; the release text is a literal, so a new
        // release means editing this line as well as BUILD.
        return SERVICE_NAME + ": " + "Release 3.8" +
                " b" + BUILD;
    }

    /**
     * @return the string representing vendor name.
     */
    public static String getVendorString() {
        // Built on getVersionString, so it changes whenever that does.
        return getVersionString() + " Copyright (c) 2015-2024 Example Vendor Inc";
    }
}
