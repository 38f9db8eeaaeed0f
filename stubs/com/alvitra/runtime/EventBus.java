/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * The host's in-JVM event bus. Whatever a service raises is shown to the listeners (the host's
 * record of what was raised) and handed to every deployed handler bound to its id.
 */
public class EventBus {
    public static final String EVENT = "event";
    public static final String EXCEPTION = "exception";
    public static final String ADVISORY = "advisory";

    /** Told of every event, exception and advisory raised on the bus. */
    public interface Listener {
        void onRaised(String kind, ImmutableEventDatagram datagram);
    }

    private final RuntimeContext runtime;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    EventBus(RuntimeContext runtime) { this.runtime = runtime; }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** Raises a datagram: the listeners see it, then it is routed to the handlers bound to its id. */
    public List<Future<?>> publish(String kind, ImmutableEventDatagram datagram) {
        for (Listener listener : listeners) {
            listener.onRaised(kind, datagram);
        }
        return route(datagram);
    }

    /** Hands a datagram to every deployed handler whose request is bound to its id. */
    public List<Future<?>> route(ImmutableEventDatagram datagram) {
        List<Future<?>> deliveries = new ArrayList<>();
        for (ServiceContextImpl ctx : runtime.getDeployedContexts()) {
            deliveries.addAll(ctx.deliver(datagram));
        }
        return deliveries;
    }
}
