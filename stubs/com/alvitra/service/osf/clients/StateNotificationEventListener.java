/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.clients;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/** Told each time a client connection changes its state. */
public interface StateNotificationEventListener {
    void onEvent(ConnectionStateChangeAdvisory advisory);
}
