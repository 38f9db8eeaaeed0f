/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.cli.tlp;

/** Makes client connections to the fabric of this runtime. */
public class FabricConnectionFactory {

    public FabricConnection createConnection() {
        return new FabricConnection();
    }
}
