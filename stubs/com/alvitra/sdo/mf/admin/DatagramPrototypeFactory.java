/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.mf.admin;

import java.util.HashMap;
import java.util.Map;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.SoapFaultException;
import com.alvitra.sdo.excp.SoapRequestException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sdo.excp.XMLParseException;

/**
 * The runtime's registry of event prototypes by event id. Preloaded with "e.prototype.&lt;SimpleName&gt;" for every
 * built-in event class, and with the ids of the built-in exceptions (which existsPrototype knows, existsEventId not).
 */
public class DatagramPrototypeFactory {
    private static final DatagramPrototypeFactory INSTANCE = new DatagramPrototypeFactory();

    private final Map<String, EventDatagram> eventPrototypes = new HashMap<String, EventDatagram>();
    private final Map<String, String> exceptionPrototypes = new HashMap<String, String>();

    private DatagramPrototypeFactory() {
        for (String simpleName : EventDatagramFactory.getBuiltInEventClassNames()) {
            try {
                eventPrototypes.put("e.prototype." + simpleName, EventDatagramFactory.getInstance().newEventInstance(simpleName));
            } catch (DatagramFactoryException e) {
                throw new IllegalStateException(e);
            }
        }
        exception(ClientException.EXCEPTION_ID, ClientException.class);
        exception(ServiceFrameworkException.EXCEPTION_ID, ServiceFrameworkException.class);
        exception(TransportException.EXCEPTION_ID, TransportException.class);
        exception(DatabaseSQLException.EXCEPTION_ID, DatabaseSQLException.class);
        exception(XMLParseException.EXCEPTION_ID, XMLParseException.class);
        exception(SQLQueryException.EXCEPTION_ID, SQLQueryException.class);
        exception(SQLQueryParseException.EXCEPTION_ID, SQLQueryParseException.class);
        exception(SQLQueryValidationException.EXCEPTION_ID, SQLQueryValidationException.class);
        exception(FabricEventException.EXCEPTION_ID, FabricEventException.class);
        exception(ValidationException.EXCEPTION_ID, ValidationException.class);
        exception(SoapFaultException.EXCEPTION_ID, SoapFaultException.class);
        exception(SoapRequestException.EXCEPTION_ID, SoapRequestException.class);
    }

    private void exception(String id, Class<?> exceptionClass) {
        exceptionPrototypes.put(id, exceptionClass.getName());
    }

    public static DatagramPrototypeFactory getInstance() {
        return INSTANCE;
    }

    /** True for a registered event id or a known exception id. */
    public synchronized boolean existsPrototype(String id) {
        return eventPrototypes.containsKey(id) || exceptionPrototypes.containsKey(id);
    }

    /** True for a registered event id. */
    public synchronized boolean existsEventId(String id) {
        return eventPrototypes.containsKey(id);
    }

    /** The prototype registered for the event id, or null. */
    public synchronized EventDatagram getEventPrototype(String id) {
        return eventPrototypes.get(id);
    }

    /** @throws DatagramFactoryException if the id is already registered (remove it first) */
    public synchronized void addEventPrototype(String id, EventDatagram prototype) throws DatagramFactoryException {
        if (eventPrototypes.containsKey(id))
            throw new DatagramFactoryException("Event prototype '" + id + "' already exists");
        prototype.setEventId(id);
        eventPrototypes.put(id, prototype);
    }

    /** @throws DatagramFactoryException if the id is already registered (remove it first) */
    public synchronized void addDataEventPrototype(String id, DataEvent prototype) throws DatagramFactoryException {
        addEventPrototype(id, prototype);
    }

    public synchronized void removeEventPrototype(String id) {
        eventPrototypes.remove(id);
    }
}
