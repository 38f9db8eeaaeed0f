/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.enums;

public enum StreamState {
    OPEN, CLOSE, ABORT
}
