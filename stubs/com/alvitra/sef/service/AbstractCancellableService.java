/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.sdo.excp.ServiceFrameworkException;

/** A service whose handler invocation in progress can be cancelled by the host. */
public abstract class AbstractCancellableService extends AbstractService {

    @Override
    public void cancel() throws ServiceFrameworkException {
        if (ctx instanceof ServiceContextImpl) {
            ((ServiceContextImpl) ctx).cancelRequests();
        }
    }
}
