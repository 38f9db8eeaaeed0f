/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;

/** Shortcuts for registering event prototypes and creating data events. */
public final class SDOUtils {
    private SDOUtils() {
    }

    /** Registers (or replaces) the prototype for eventId: a blank event of the class with that simple name. */
    public static void addEventPrototype(String eventClassSimpleName, String eventId) throws DatagramFactoryException {
        EventDatagram prototype = EventDatagramFactory.getInstance().newEventInstance(eventClassSimpleName);
        register(eventId, prototype);
    }

    /** Registers (or replaces) the prototype for eventId: a DataEvent whose payload has the given semantic type. */
    public static void addDataEventPrototype(String eventId, String payloadType) throws DatagramFactoryException {
        DataEvent prototype = new DataEvent();
        prototype.setPayloadType(payloadType);
        register(eventId, prototype);
    }

    private static void register(String eventId, EventDatagram prototype) throws DatagramFactoryException {
        DatagramPrototypeFactory prototypes = DatagramPrototypeFactory.getInstance();
        synchronized (prototypes) {
            prototypes.removeEventPrototype(eventId);
            prototypes.addEventPrototype(eventId, prototype);
        }
    }

    /**
     * A DataEvent carrying data: made from the prototype registered for eventId, or, when none is, a blank event of
     * the event type of that name (e.g. "DataEvent") stamped with it.
     */
    public static DataEvent createDataEvent(String eventId, Object data)
            throws DatagramFactoryException, SDOException, SecurityViolationException {
        EventDatagramFactory factory = EventDatagramFactory.getInstance();
        EventDatagram event;
        if (DatagramPrototypeFactory.getInstance().existsEventId(eventId)) {
            event = factory.createEvent(eventId);
        } else {
            event = factory.newEventInstance(eventId);
            event.setEventId(eventId);
        }
        if (!(event instanceof DataEvent))
            throw new DatagramFactoryException("Event id '" + eventId + "' is not a DataEvent");
        DataEvent dataEvent = (DataEvent) event;
        dataEvent.setData(data);
        return dataEvent;
    }
}
