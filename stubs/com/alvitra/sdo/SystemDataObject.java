/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

/** Marks a data object owned by the runtime itself. */
public interface SystemDataObject {
}
