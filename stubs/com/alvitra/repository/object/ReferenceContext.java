/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository.object;

import java.io.Serializable;

/** A folder of the object repository: a path below its parent context. */
public class ReferenceContext implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final ReferenceContext ROOT = new ReferenceContext(null, null);

    private final ReferenceContext parent;
    private final String path;

    public ReferenceContext(ReferenceContext parent, String path) {
        this.parent = parent;
        this.path = path;
    }

    /** The full path, parents first, always starting with a slash ("/" for the root). */
    @Override
    public String toString() {
        String head = parent == null ? "" : parent.toString();
        if (path == null || path.isEmpty()) return head.isEmpty() ? "/" : head;
        String p = path.startsWith("/") ? path : "/" + path;
        return head.equals("/") ? p : head + p;
    }
}
