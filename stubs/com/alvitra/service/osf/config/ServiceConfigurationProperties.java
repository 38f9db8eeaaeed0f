/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The top-level properties of a configuration, in the order they were added. */
public class ServiceConfigurationProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, ServiceConfigurationProperty> properties = new LinkedHashMap<>();

    public boolean hasProperty(String name) { return properties.containsKey(name); }

    public ServiceConfigurationProperty getProperty(String name) throws ServiceConfigurationException {
        ServiceConfigurationProperty prop = properties.get(name);
        if (prop == null) throw new ServiceConfigurationException("Property '" + name + "' is not configured.");
        return prop;
    }

    public void addProperty(ServiceConfigurationProperty prop) { properties.put(prop.getName(), prop); }

    public Collection<ServiceConfigurationProperty> getProperties() { return properties.values(); }
}
