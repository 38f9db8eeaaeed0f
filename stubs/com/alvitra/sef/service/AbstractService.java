/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.config.ServiceConfigurationException;

/** Base of the services: init() finds the context the host bound to this instance, then calls doInit(). */
public abstract class AbstractService implements Service {
    protected ServiceContext ctx;
    protected RuntimeContext context;
    protected ServiceConfigurationObject sco;

    @Override
    public void init() throws ServiceFrameworkException {
        context = RuntimeContext.getInstance();
        try {
            ctx = context.lookupServiceContext(this);
        } catch (RuntimeContextException e) {
            throw new ServiceFrameworkException(6065, e);
        }
        sco = ctx.getServiceConfiguration();
        doInit();
    }

    protected abstract void doInit() throws ServiceFrameworkException;

    @Override public void start() throws ServiceFrameworkException {}
    @Override public void stop() throws ServiceFrameworkException {}
    @Override public void suspend() throws ServiceFrameworkException {}
    @Override public void resume() throws ServiceFrameworkException {}
    @Override public void cancel() throws ServiceFrameworkException {}
    @Override public void destroy() throws ServiceFrameworkException {}

    protected void assertPropertyExistAndNotNull(String name) throws ServiceConfigurationException {
        if (!sco.hasProperty(name) || sco.getServiceConfigurationProperties().getProperty(name).getValue() == null) {
            throw new ServiceConfigurationException("Property '" + name + "' is missing or has no value.");
        }
    }
}
