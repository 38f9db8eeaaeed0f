/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.cli.tlp;

import java.sql.SQLException;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.slang.SLSession;

/** A named client connection to the fabric of this runtime. */
public class FabricConnection {
    private String name;
    private boolean open;

    public void setName(String name) {
        this.name = name;
    }

    public void open() {
        open = true;
    }

    /** A language session of its own, on the runtime's dataspaces. */
    public SLSession createSLSession() throws SQLException {
        if (!open)
            throw new IllegalStateException("Fabric connection " + name + " is not open.");
        return new SLSession(RuntimeContext.getInstance().getDataspaceManager().openConnection());
    }
}
