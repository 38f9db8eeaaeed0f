/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra;

/** The platform release that the services' own Version classes extend. */
public class Version {

    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 8;
    public static final String VENDOR_COPYRIGHT = "Copyright (c) 2015-2024 AlviTra Technologies";

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }
}
