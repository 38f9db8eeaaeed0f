/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository.cli;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;

/**
 * Reads the object repository: a reference context is a folder below the repository directory,
 * an object the XSerializer XML file {@code <name>.xml} in it.
 */
public class RepositoryAccessor {

    public boolean existsReferenceContext(String path) {
        return new File(SemanticObjectReferenceStore.getRepositoryDir(), path).isDirectory();
    }

    /** The object, or null when the context holds none of that name. */
    public Object lookupObject(ReferenceContext context, String name) throws RepositoryException {
        File file = new File(new File(SemanticObjectReferenceStore.getRepositoryDir(), context.toString()), name + ".xml");
        if (!file.isFile()) return null;
        try {
            return XSerializerFactory.getInstance().getDefaultSerializer()
                    .deserialize(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RepositoryException("Unable to read " + file + ": " + e, e);
        }
    }
}
