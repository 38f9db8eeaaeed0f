/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.transports;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/** Told each state a transport connection reaches. */
public interface StateNotificationEventListener {
    void onEvent(ConnectionStateChangeAdvisory advisory);
}
