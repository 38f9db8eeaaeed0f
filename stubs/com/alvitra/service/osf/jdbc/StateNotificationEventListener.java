/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.jdbc;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/** Told each state a database connection reaches. */
public interface StateNotificationEventListener {
    void onEvent(ConnectionStateChangeAdvisory advisory);
}
