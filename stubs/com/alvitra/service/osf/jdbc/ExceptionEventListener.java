/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.jdbc;

import com.alvitra.sdo.excp.DatabaseSQLException;

/** Told each failure of a database connection. */
public interface ExceptionEventListener {
    void onEvent(DatabaseSQLException exception);
}
