/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.sdo.EventDatagram;

/** Stamps the identity of the raising service on an event. */
public interface IdentityPlugin {
    void setDatagramIdentity(EventDatagram event);
}
