/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.cli.tlp;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.InvalidSelectorException;

import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.selector.SelectorParser;

import com.alvitra.Trace;
import com.alvitra.runtime.EventBus;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.slang.SLSession;

/** A named client connection to the fabric of this runtime. */
public class FabricConnection {
    private String name;
    private boolean open;

    public void setName(String name) {
        this.name = name;
    }

    /** Opens it; one opened while a service initialises is closed when that service is undeployed. */
    public void open() {
        open = true;
        ServiceContextImpl owner = ServiceContextImpl.initialising();
        if (owner != null) owner.addCloser(this::close);
    }

    private final List<BusConsumer> consumers = new CopyOnWriteArrayList<>();

    /** Ends its consumers. */
    void close() {
        open = false;
        for (BusConsumer consumer : consumers) consumer.close();
        consumers.clear();
    }

    /**
     * A consumer that hands the listener, on the raiser's thread and from now on, every datagram
     * raised on the host's bus with that id whose event properties satisfy the selector (JMS
     * syntax; null takes all); null when the selector does not parse. The host has one bus, so the
     * scope changes nothing, and this connection raises nothing, so noLocal has nothing to drop.
     */
    public EventConsumer createEventConsumer(String name, FabricEventListener listener, String eventId, String selector,
            EventScope scope, boolean noLocal) {
        return createConsumer(name, listener, eventId, selector, false);
    }

    /** The same as createEventConsumer, delivering on a thread of its own from start() on. */
    public EventAsyncConsumer createEventAsyncConsumer(String name, FabricEventListener listener, String eventId, String selector,
            EventScope scope, boolean noLocal) {
        return (EventAsyncConsumer) createConsumer(name, listener, eventId, selector, true);
    }

    private BusConsumer createConsumer(String name, FabricEventListener listener, String eventId, String selector, boolean async) {
        if (!open)
            throw new IllegalStateException("Fabric connection " + this.name + " is not open.");
        BooleanExpression filter = null;
        if (selector != null) {
            try {
                filter = SelectorParser.parse(selector);
            } catch (InvalidSelectorException e) {
                Trace.logError(this, "Consumer " + name + ": invalid selector '" + selector + "': " + e.getMessage());
                return null;
            }
        }
        EventBus bus = RuntimeContext.getInstance().getEventBus();
        BusConsumer consumer;
        if (async) {
            consumer = new AsyncBusConsumer(bus, name, listener, eventId, filter);
        } else {
            consumer = new BusConsumer(bus, name, listener, eventId, filter);
            bus.addListener(consumer);
        }
        consumers.add(consumer);
        return consumer;
    }

    /** A language session of its own, on the runtime's dataspaces. */
    public SLSession createSLSession() throws SQLException {
        if (!open)
            throw new IllegalStateException("Fabric connection " + name + " is not open.");
        return new SLSession(RuntimeContext.getInstance().getDataspaceManager().openConnection());
    }
}
