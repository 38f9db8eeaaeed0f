/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

/** A consumer that delivers on a thread of its own, between start() and stop(); suspend() holds deliveries until resume(). */
public interface EventAsyncConsumer extends EventConsumer {
    void start();
    void stop();
    void suspend();
    void resume();
}
