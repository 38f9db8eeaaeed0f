/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

public enum ServicePropertyType {
    STRING, NUMERIC, BOOLEAN, ENUMERATION, PASSWORD, LIST, TABLE, OBJECT, CLIENT_FACTORY, TRANSPORT_FACTORY, JDBC_FACTORY
}
