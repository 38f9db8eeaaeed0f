/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * A service with a worker thread that calls doRepeatableServiceLogic() over and over while
 * activated, with no delay of its own between active iterations; it sleeps
 * getPassiveIterationInterval() while not activated or after an iteration throws. stop() lets the
 * current iteration end before it joins the worker.
 */
public abstract class AbstractDaemonService extends AbstractService {
    protected volatile boolean activated;
    private volatile boolean running;
    private final Object pauseLock = new Object();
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
        synchronized (pauseLock) {
            try {
                if (running) pauseLock.wait(Math.max(1, getPassiveIterationInterval()));
            } catch (InterruptedException e) {
                // woken by stop()
            }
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
        synchronized (pauseLock) {
            running = false;
            activated = false;
            pauseLock.notifyAll();
        }
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) {
            try {
                // the current iteration ends by itself (a wait in it, such as a receive, is bounded by the passive
                // interval); only a worker still busy after that is interrupted
                t.join(Math.max(1, getPassiveIterationInterval()) + 1000);
                t.interrupt();
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        worker = null;
    }
}
