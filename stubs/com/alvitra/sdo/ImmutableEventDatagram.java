/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import java.io.Serializable;
import java.util.Date;

/** A read-only view of an event: its id, source, time and correlation data. */
public interface ImmutableEventDatagram extends Serializable {
    String getEventId();
    byte[] getEventSource();
    Date getTimestamp();
    String getCorrelationId();
    String getEventGroupId();
    String getEventKey();
    String getReplyTo();
}
