/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.mf.admin;

/** Gives access to the runtime's datagram factories. */
public class DatagramFactoryManager {
    private static final DatagramFactoryManager INSTANCE = new DatagramFactoryManager();

    private DatagramFactoryManager() {
    }

    public static DatagramFactoryManager getInstance() {
        return INSTANCE;
    }

    /** The event prototype registry. */
    public DatagramPrototypeFactory getPrototypeCache() {
        return DatagramPrototypeFactory.getInstance();
    }
}
