/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.slex.file;

/** Where a session resolves file locations. */
public enum SLFileSessionContext {
    SERVER
}
