/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

/** The log of one service instance, handed to the connections and factories it uses. */
public interface ServiceLogger {
    void logInfo(String message);
    void logError(String message);
    void logDebug(String message);
}
