/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

/** The "degraded" flag a service raises and clears for monitoring. */
public class SuspectState {
    /** Who raised the flag. */
    public static final class SuspectStateOriginator {
        private static final SuspectStateOriginator SERVICE = new SuspectStateOriginator("service");
        private final String name;

        private SuspectStateOriginator(String name) { this.name = name; }

        public static SuspectStateOriginator service() { return SERVICE; }

        @Override
        public String toString() { return name; }
    }
}
