/*
 * Key names WebServiceInvoker reads in doInit and declares in generateSco: endpoint, credentials,
 * SOAP version flag and plain-password switch.
 */
package com.alvitra.service.ws;

public interface SCOProperties
{

    public static final String WEB_SERVICE_URL = "web.service.url";
    public static final String WEB_SERVICE_USER = "web.service.user";
    public static final String WEB_SERVICE_PASSWD = "web.service.passwd";
    public static final String SOAP_VERSION_2_0 = "soap.version.2.0";
    public static final String PLAIN_PASSWD_AUTH = "plain.passwd.auth";
}
