/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.dfo;

/** Watches a database connection on its owner's thread: each execute() pings it, or reconnects it if it is down. */
public interface Observer {
    void execute();
    boolean isReconnectRetriesExceeded();
    boolean isConnected();
    String getName();
}
