/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * A service with a worker thread that calls doRepeatableServiceLogic() over and over while
 * activated, with no delay of its own between active iterations; it sleeps
 * getPassiveIterationInterval() while not activated or after an iteration throws.
 */
public abstract class AbstractDaemonService extends AbstractService {
    protected volatile boolean activated;
    private volatile boolean running;
    private Thread worker;

    protected abstract void doRepeatableServiceLogic();

    protected long getPassiveIterationInterval() {
        return 1000;
    }

    @Override
    protected void doInit() throws ServiceFrameworkException {
    }

    @Override
    public void start() throws ServiceFrameworkException {
        activated = true;
        running = true;
        worker = new Thread(this::loop, "daemon-" + (ctx == null ? getClass().getSimpleName() : ctx.getName()));
        worker.setDaemon(true);
        worker.start();
    }

    private void loop() {
        while (running) {
            if (activated) {
                try {
                    doRepeatableServiceLogic();
                } catch (RuntimeException e) {
                    if (ctx != null) ctx.logError("Iteration failed: " + e);
                    pause();
                }
            } else {
                pause();
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(getPassiveIterationInterval());
        } catch (InterruptedException e) {
            // woken by stop()
        }
    }

    @Override
    public void suspend() throws ServiceFrameworkException {
        activated = false;
    }

    @Override
    public void resume() throws ServiceFrameworkException {
        activated = true;
    }

    @Override
    public void stop() throws ServiceFrameworkException {
        running = false;
        activated = false;
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        worker = null;
    }
}
