/* Stand-in for the platform runtime (not the real product): a FabricConnection consumer on the host's event bus. */
package com.alvitra.cli.tlp;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;

import com.alvitra.Trace;
import com.alvitra.runtime.EventBus;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;

/**
 * Takes from the bus every datagram raised with its event id whose event properties satisfy its
 * selector (JMS selector syntax, evaluated by ActiveMQ's selector engine) and hands it to the
 * listener on the raiser's thread (AsyncBusConsumer queues it instead). What
 * the listener itself raises while it handles a delivery is not handed back to it.
 */
class BusConsumer implements EventConsumer, EventBus.Listener {
    protected final EventBus bus;
    protected final String name;
    private final FabricEventListener listener;
    private final String eventId;
    private final BooleanExpression selector;
    private final ThreadLocal<Boolean> delivering = ThreadLocal.withInitial(() -> Boolean.FALSE);

    BusConsumer(EventBus bus, String name, FabricEventListener listener, String eventId, BooleanExpression selector) {
        this.bus = bus;
        this.name = name;
        this.listener = listener;
        this.eventId = eventId;
        this.selector = selector;
    }

    @Override
    public void onRaised(String kind, ImmutableEventDatagram datagram) {
        if (!delivering.get() && eventId.equals(datagram.getEventId()) && selected(datagram)) accept(datagram);
    }

    /** Delivers at once, on this thread. */
    protected void accept(ImmutableEventDatagram datagram) {
        deliver(datagram);
    }

    private boolean selected(ImmutableEventDatagram datagram) {
        if (selector == null) return true;
        try {
            ActiveMQMessage message = new ActiveMQMessage();
            if (datagram instanceof IAbstractDataEvent) {
                IAbstractDataEvent event = (IAbstractDataEvent) datagram;
                for (String property : event.getEventPropertyNames()) {
                    Object value = event.getEventObjectProperty(property);
                    if (value == null) continue;
                    try {
                        message.setObjectProperty(property, value);
                    } catch (JMSException notAJmsType) {
                        message.setObjectProperty(property, value.toString());
                    }
                }
            }
            MessageEvaluationContext context = new MessageEvaluationContext();
            context.setMessageReference(message);
            return selector.matches(context);
        } catch (JMSException e) {
            Trace.logError(this, "Consumer " + name + ": selector failed on " + datagram.getEventId() + ": " + e.getMessage());
            return false;
        }
    }

    protected void deliver(ImmutableEventDatagram datagram) {
        delivering.set(Boolean.TRUE);
        try {
            listener.onEvent(datagram);
        } catch (Exception e) {
            Trace.logException(this, e, false);
        } finally {
            delivering.set(Boolean.FALSE);
        }
    }

    /** Leaves the bus for good (its connection is closed). */
    void close() {
        bus.removeListener(this);
    }
}
