/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.moderator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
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

    /**
     * The domain constraint of that name: the file {@code <repository>/domains/<name>.domain}, one
     * value per line (blank lines skipped); null when there is none.
     */
    public DomainConstraintReference lookupDomainConstraint(String name) {
        File file = new File(new File(SemanticObjectReferenceStore.getRepositoryDir(), "domains"), name + ".domain");
        if (!file.isFile()) return null;
        try {
            List<String> values = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                    .map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toList());
            return new DomainConstraintReference(name, values);
        } catch (IOException e) {
            return null;
        }
    }
}
