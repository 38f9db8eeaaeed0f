/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

/** An event that carries one payload object. */
public interface PayloadEvent extends EventDatagram {
    Class<?> getPayloadClass();
}
