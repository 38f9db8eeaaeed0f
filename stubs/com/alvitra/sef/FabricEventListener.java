/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;

/** Takes the events a fabric consumer receives. */
public interface FabricEventListener {
    void onEvent(ImmutableEventDatagram event) throws FabricEventException;
}
