/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.enums;

/** Who sees the events of a dataspace or consumer. */
public enum EventScope {
    GLOBAL, OBSERVABLE, INHERITED
}
