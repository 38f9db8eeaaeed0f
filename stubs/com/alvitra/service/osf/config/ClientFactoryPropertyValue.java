/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

/** The value of a CLIENT_FACTORY property. */
public class ClientFactoryPropertyValue extends FactoryPropertyValue {
    private static final long serialVersionUID = 1L;

    public ClientFactoryPropertyValue(String factoryName, String factoryType) {
        super(factoryName, factoryType);
    }
}
