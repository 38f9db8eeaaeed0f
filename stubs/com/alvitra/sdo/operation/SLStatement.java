/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.operation;

/** A statement of the service language, as parsed from a DSL statement. */
public interface SLStatement {
}
