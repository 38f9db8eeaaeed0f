/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.slex.lang;

/** A DSL statement as the runtime hands it to a service: the name of the syntax it was parsed by. */
public class DSLStatement {
    private final String name;

    public DSLStatement(String name) { this.name = name; }

    public String getName() { return name; }
}
