/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service.dsl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The runtime's DSL syntax factories, one per service type, by name. */
public class DSLSyntaxFactoryManager {
    private final Map<String, DSLSyntaxFactory> factories = new ConcurrentHashMap<>();

    /** The factory of that name, or null. */
    public DSLSyntaxFactory lookupDSLSyntaxFactory(String name) { return factories.get(name); }

    public DSLSyntaxFactory createDSLSyntaxFactory(String name) {
        return factories.computeIfAbsent(name, n -> new DSLSyntaxFactory());
    }
}
