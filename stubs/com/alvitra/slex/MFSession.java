/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.slex;

/** A session with the fabric's language processor. */
public interface MFSession {
}
