/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

/** An object with a name. */
public interface NamedObject {
    String getName();
}
