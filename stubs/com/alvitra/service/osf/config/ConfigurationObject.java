/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

public interface ConfigurationObject {
    ServiceConfigurationProperties getServiceConfigurationProperties();
}
