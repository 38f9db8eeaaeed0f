/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.clients;

import com.alvitra.sdo.excp.ClientException;

/** Told of a failure a client connection could not throw to its caller. */
public interface ExceptionEventListener {
    void onEvent(ClientException exception);
}
