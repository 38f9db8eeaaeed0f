/*
 * Reports the FileReader service's build number and version strings; both strings join the service
 * name, a fixed release label and BUILD, so changing BUILD changes all three results.
 */
package com.alvitra.service.file.evSource;

public class Version extends com.alvitra.Version {
    
    public static final String SERVICE_NAME = "FileReader";
    
    public static String getVersionString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;
    }

    public static String getVendorString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD +
          " Copyright (c) 2015-2024 Example Software Corp";
    }

    public static int getBuild() {
        return BUILD;
    }

    private final static int BUILD = 28;

}
