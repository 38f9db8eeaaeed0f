/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.runtime.RuntimeContext;

public final class ServiceConfigurationFactory {
    private ServiceConfigurationFactory() {}

    /** A blank configuration for an instance called name of the given service type. */
    public static ServiceConfigurationObject createServiceConfiguration(RuntimeContext rt, String name, String type, boolean flag) throws Exception {
        return new ServiceConfigurationObject(name, type);
    }
}
