/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.moderator;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.exchange.FabricAddress;

/**
 * Knows the fabric's components and nodes. This runtime is one node, named by the system property
 * alvitra.node (default "localhost"); its components are the deployed services, addressed by name.
 */
public class Moderator {
    private final RuntimeContext runtime;

    public Moderator(RuntimeContext runtime) { this.runtime = runtime; }

    /** The deployed service the address names, or null. */
    public ComponentReference lookupComponent(FabricAddress address) {
        String name = address.toString();
        return name != null && runtime.isDeployed(name) ? new ComponentReference(name) : null;
    }

    /** This node, if the address names it; else null. */
    public ComponentReference lookupFabricNode(FabricAddress address) {
        String node = System.getProperty("alvitra.node", "localhost");
        return node.equals(address.toString()) ? new ComponentReference(node) : null;
    }
}
