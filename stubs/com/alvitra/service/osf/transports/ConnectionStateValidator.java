/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.transports;

import com.alvitra.sdo.excp.TransportException;

/** A plug-in that checks a named connection of a factory; named by the factory's "validator" key. */
public interface ConnectionStateValidator {
    void init(TransportFactory factory, String connectionName) throws TransportException;
    void ping() throws TransportException;
}
