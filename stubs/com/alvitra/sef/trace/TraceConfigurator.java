/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** Switches the trace log (com.alvitra.Trace) on and sends it to a file. */
public final class TraceConfigurator {
    private static final TraceConfigurator INSTANCE = new TraceConfigurator();

    private TraceConfigurator() {
    }

    public static TraceConfigurator getInstance() {
        return INSTANCE;
    }

    /** From now on the trace (which writes to System.err) is appended to that file. */
    public synchronized void enableLog(String fileName) throws IOException {
        System.setErr(new PrintStream(new FileOutputStream(fileName, true), true));
    }

    /**
     * Turns debug tracing on or off (the system property alvitra.debug, which Trace reads on every
     * call). This stand-in has no per-category trace settings, so the configuration name is unused.
     */
    public synchronized void init(boolean debug, String configurationName) {
        System.setProperty("alvitra.debug", String.valueOf(debug));
    }
}
