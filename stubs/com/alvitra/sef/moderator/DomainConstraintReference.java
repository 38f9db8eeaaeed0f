/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.moderator;

import java.util.List;

/** A named domain of values: each value is a regular expression; a literal value matches itself. */
public class DomainConstraintReference {
    private final String name;
    private final List<String> values;

    public DomainConstraintReference(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    /** Whether the value matches one of the domain's values (case-insensitive). */
    public boolean matchesValue(String value) {
        for (String v : values) {
            if (value != null && value.matches("(?i)" + v)) return true;
        }
        return false;
    }

    public List<String> listStringValues() { return values; }

    @Override
    public String toString() { return name + values; }
}
