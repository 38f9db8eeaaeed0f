/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

/** The runtime's event dispatcher; the project only declares fields of this type. */
public interface FabricEventDispatcher {
}
