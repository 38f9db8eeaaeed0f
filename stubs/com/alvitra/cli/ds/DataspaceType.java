/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.cli.ds;

public enum DataspaceType {
    TSPACE
}
