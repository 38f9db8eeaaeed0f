/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

/** The state of the host node: running from boot until shutdown. */
public class RuntimeState {
    private static volatile boolean active = true;

    /** True while the runtime is up. */
    public static boolean isActive() { return active; }

    static void shutdown() { active = false; }

    /** The node is up (not shutting down); true already while a service initialises. */
    public boolean isRunning() { return active; }
}
