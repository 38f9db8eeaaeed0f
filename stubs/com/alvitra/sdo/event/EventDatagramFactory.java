/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

/**
 * Creates events: a fresh copy of the prototype registered for an event id, or a blank event of a class named by its
 * simple name or semantic type.
 */
public class EventDatagramFactory {
    /** Id of the events made by createAcknowledgement. */
    public static final String ACKNOWLEDGEMENT_EVENT_ID = "event.acknowledgement";

    private static final Map<String, Class<? extends EventDatagram>> BUILT_IN = new LinkedHashMap<String, Class<? extends EventDatagram>>();
    static {
        for (Class<? extends EventDatagram> c : List.of(DataEvent.class, OpaqueEvent.class, MapEvent.class,
                FileEvent.class, BytesEvent.class, XMLEvent.class, TextEvent.class, AcknowledgementEvent.class,
                AuditEvent.class, ExceptionEvent.class, XMPPEvent.class, StreamStateEvent.class, DeltaEvent.class,
                RowChangeEvent.class, RowEvent.class, RowSetEvent.class, RowArrayEvent.class, MailEvent.class))
            BUILT_IN.put(c.getSimpleName(), c);
    }

    private static final EventDatagramFactory INSTANCE = new EventDatagramFactory();

    private EventDatagramFactory() {
    }

    public static EventDatagramFactory getInstance() {
        return INSTANCE;
    }

    /** Simple names of the built-in event classes. */
    public static List<String> getBuiltInEventClassNames() {
        return new ArrayList<String>(BUILT_IN.keySet());
    }

    /**
     * A fresh event for the id: a deep copy of its registered prototype, stamped with the id and the current time.
     * @throws DatagramFactoryException if no prototype is registered for the id
     */
    public EventDatagram createEvent(String eventId) throws DatagramFactoryException {
        EventDatagram prototype = DatagramPrototypeFactory.getInstance().getEventPrototype(eventId);
        if (prototype == null)
            throw new DatagramFactoryException("No event prototype is registered for event id '" + eventId + "'");
        EventDatagram event = copy(prototype);
        event.setEventId(eventId);
        if (event instanceof IAbstractDataEvent) {
            ((IAbstractDataEvent) event).setTimestamp(new Date());
            ((IAbstractDataEvent) event).setCoalesced(false);
        }
        return event;
    }

    /** A blank event of the built-in class with that simple name, or of the semantic type with that name. */
    public EventDatagram newEventInstance(String typeName) throws DatagramFactoryException {
        Class<? extends EventDatagram> c = BUILT_IN.get(typeName);
        if (c != null) return instantiate(c);
        try {
            return newEventInstance(SemanticTypeCache.getInstance().lookupSemanticType(typeName));
        } catch (TypeNamingException e) {
            throw new DatagramFactoryException("Unknown event type '" + typeName + "'", e);
        }
    }

    /** A blank event of the type's class. */
    public EventDatagram newEventInstance(SemanticType type) throws DatagramFactoryException {
        Class<?> c;
        try {
            c = Class.forName(type.getClassName());
        } catch (ClassNotFoundException e) {
            throw new DatagramFactoryException("Class of semantic type '" + type.getTypeName() + "' not found", e);
        }
        if (!EventDatagram.class.isAssignableFrom(c))
            throw new DatagramFactoryException("Semantic type '" + type.getTypeName() + "' is not an event type");
        return instantiate(c.asSubclass(EventDatagram.class));
    }

    /** An acknowledgement of the event: it carries the event as data, and its correlation id, group id and key. */
    public AcknowledgementEvent createAcknowledgement(EventDatagram event) throws DatagramFactoryException {
        AcknowledgementEvent ack = new AcknowledgementEvent();
        ack.setEventId(ACKNOWLEDGEMENT_EVENT_ID);
        ack.setCorrelationId(event.getCorrelationId());
        ack.setEventGroupId(event.getEventGroupId());
        ack.setEventKey(event.getEventKey());
        try {
            ack.setData(event);
        } catch (Exception e) {
            throw new DatagramFactoryException("Cannot acknowledge event '" + event.getEventId() + "'", e);
        }
        return ack;
    }

    private static EventDatagram instantiate(Class<? extends EventDatagram> c) throws DatagramFactoryException {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatagramFactoryException("Cannot create an event of class " + c.getName(), e);
        }
    }

    /** Deep copy through Java serialization, so no state is shared with the prototype. */
    private static EventDatagram copy(EventDatagram prototype) throws DatagramFactoryException {
        try {
            return (EventDatagram) CloneableDataObject.deepCopy(prototype);
        } catch (Exception e) {
            throw new DatagramFactoryException("Cannot copy the prototype of event id '" + prototype.getEventId() + "'", e);
        }
    }
}
