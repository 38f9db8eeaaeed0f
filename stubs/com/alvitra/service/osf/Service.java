/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/** A deployable service: the host drives it through these calls. */
public interface Service {
    void init() throws ServiceFrameworkException;
    void start() throws ServiceFrameworkException;
    void stop() throws ServiceFrameworkException;
    void suspend() throws ServiceFrameworkException;
    void resume() throws ServiceFrameworkException;
    void cancel() throws ServiceFrameworkException;
    void destroy() throws ServiceFrameworkException;
    String getVersion();
    int getMajorVersion();
    int getMinorVersion();
    int getMinorBuild();
}
