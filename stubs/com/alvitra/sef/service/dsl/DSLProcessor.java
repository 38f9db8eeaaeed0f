/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service.dsl;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.DSLStatement;

/** A service that answers the DSL statements its type registered (RuntimeContext.executeStatement routes them). */
public interface DSLProcessor {
    SLResponse onStatement(DSLStatement statement) throws Exception;
}
