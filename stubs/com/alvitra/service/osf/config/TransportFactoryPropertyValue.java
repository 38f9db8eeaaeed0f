/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

/** The value of a TRANSPORT_FACTORY property. */
public class TransportFactoryPropertyValue extends FactoryPropertyValue {
    private static final long serialVersionUID = 1L;

    public TransportFactoryPropertyValue(String factoryName, String factoryType) {
        super(factoryName, factoryType);
    }
}
