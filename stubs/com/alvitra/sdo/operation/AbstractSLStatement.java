/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.operation;

import java.io.Serializable;

/** A service-language statement named by its operation. */
public abstract class AbstractSLStatement implements SLStatement, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    protected AbstractSLStatement(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
