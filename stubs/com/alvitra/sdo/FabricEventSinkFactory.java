/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import com.alvitra.sef.FabricEventSinkException;

/** Prepares events that arrive from outside the fabric (e.g. deserialized) to be raised again. */
public class FabricEventSinkFactory {

    public FabricEventSinkFactory() {
    }

    /** Clears the dispatch state an event carried when it was written: the coalesced mark and the reply address. */
    protected static void reset(ImmutableEventDatagram event) throws FabricEventSinkException {
        if (!(event instanceof IAbstractDataEvent)) {
            throw new FabricEventSinkException("Unable to reset " + (event == null ? "null" : event.getClass().getName()) + ".");
        }
        ((IAbstractDataEvent) event).setCoalesced(false);
        ((IAbstractDataEvent) event).resetReplyTo();
    }
}
