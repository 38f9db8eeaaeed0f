package com.alvitra.service.jms.evSource;

/**
 * Version of the QueueReader service.
 *
 * @custom.component-description Version of the QueueReader service.
 * @custom.status prototype
 * @custom.graphic Component.gif
 */
public class Version extends com.alvitra.Version {

    /** svc name */
    public static final String SERVICE_NAME = "QueueReader";
    /** current build number */
    private static final int BUILD = 15;

    /**
     * Returns build number of the service.
     * 
     * @return int value of service build number
     */
    public static int getBuild() {

        // QueueReader.getMinorBuild also reports this value as the service's minor build.
        return BUILD;

    }

    /**
     * Returns string representation of the version and build number of the
     * service.
     * 
     * @return instance of String object representing service version and build
     *         number.
     */
    public static String getVersionString() {

        // The release number is written literally here. With BUILD 15 this returns "QueueReader:
        // Release 3.8 b15".
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;

    }

    /**
     * Gives extended representatin of the service's version and build number.
     * 
     * @return instance of String object containing a verbose version identifier.
     */
    public static String getVendorString() {

        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2024 AlviTra Technologies";

    }

}
