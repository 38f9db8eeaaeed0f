/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.moderator;

/** A component (deployed service) or node known to the moderator, by name. */
public class ComponentReference implements com.alvitra.sdo.NamedObject {
    private final String name;

    public ComponentReference(String name) { this.name = name; }

    public String getName() { return name; }
}
