/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.io.Serializable;

/** The value of a factory property: the name of a factory file in the repository, and its type. */
public abstract class FactoryPropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String factoryName;
    private final String factoryType;

    protected FactoryPropertyValue(String factoryName, String factoryType) {
        this.factoryName = factoryName;
        this.factoryType = factoryType;
    }

    public String getFactoryName() { return factoryName; }
    public String getFactoryType() { return factoryType; }

    @Override
    public String toString() { return factoryName; }
}
