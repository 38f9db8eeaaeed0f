/* Stand-in for the platform runtime (not the real product): an asynchronous FabricConnection consumer on the host's event bus. */
package com.alvitra.cli.tlp;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.activemq.filter.BooleanExpression;

import com.alvitra.runtime.EventBus;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;

/**
 * A BusConsumer that queues what it takes for a thread of its own, which runs between start() and
 * stop() and holds deliveries while suspended.
 */
class AsyncBusConsumer extends BusConsumer implements EventAsyncConsumer {
    private final LinkedBlockingQueue<ImmutableEventDatagram> queue = new LinkedBlockingQueue<>();
    private Thread worker;
    private boolean suspended;

    AsyncBusConsumer(EventBus bus, String name, FabricEventListener listener, String eventId, BooleanExpression selector) {
        super(bus, name, listener, eventId, selector);
    }

    @Override
    protected void accept(ImmutableEventDatagram datagram) {
        queue.add(datagram);
    }

    private void run() {
        try {
            while (true) {
                ImmutableEventDatagram datagram = queue.take();
                synchronized (this) {
                    while (suspended) wait();
                }
                deliver(datagram);
            }
        } catch (InterruptedException stopped) {
            // stop()
        }
    }

    @Override
    public synchronized void start() {
        if (worker != null) return;
        bus.addListener(this);
        worker = new Thread(this::run, "consumer-" + name);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void stop() {
        Thread running;
        synchronized (this) {
            running = worker;
            worker = null;
            bus.removeListener(this);
            queue.clear();
        }
        if (running != null) {
            running.interrupt();
            if (running != Thread.currentThread()) {
                try {
                    running.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public synchronized void suspend() { suspended = true; }

    @Override
    public synchronized void resume() {
        suspended = false;
        notifyAll();
    }

    @Override
    void close() {
        stop();
    }
}
