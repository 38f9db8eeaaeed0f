/*
 * Property keys that JmsEnqueueService reads in doInit and declares in its prototype.
 */
package com.alvitra.service.jms.evSink.enqueue;

public interface SCOProperties {
    String TRANSPORT_FACTORY = "transport.factory";
    String TARGET_QUEUE_NAME = "target.queue.name";
    String OUTPUT_FORMAT = "output.format";
}
