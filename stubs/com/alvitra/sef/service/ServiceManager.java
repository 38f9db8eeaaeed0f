/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.sef.service.dsl.DSLSyntaxFactoryManager;

/** The runtime's manager of services (RuntimeContext.getServiceManager()): here, their DSL syntaxes. */
public class ServiceManager {
    private final DSLSyntaxFactoryManager syntaxFactoryManager = new DSLSyntaxFactoryManager();

    public DSLSyntaxFactoryManager getDSLSyntaxFactoryManager() { return syntaxFactoryManager; }
}
