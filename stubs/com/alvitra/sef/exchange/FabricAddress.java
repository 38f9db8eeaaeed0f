/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.exchange;

import java.nio.charset.StandardCharsets;

/** The address of a fabric component or node, as an event carries it (its source): the UTF-8 bytes of its name. */
public class FabricAddress {
    private final String name;

    public FabricAddress(byte[] address) {
        this.name = address == null ? null : new String(address, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() { return name; }
}
