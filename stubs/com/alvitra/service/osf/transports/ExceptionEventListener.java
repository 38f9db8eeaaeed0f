/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.transports;

import com.alvitra.sdo.excp.TransportException;

/** Told each failure of a transport connection. */
public interface ExceptionEventListener {
    void onEvent(TransportException exception);
}
