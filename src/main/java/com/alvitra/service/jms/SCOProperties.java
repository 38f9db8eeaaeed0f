/*
 * Property keys that QueueWriter reads in init and declares in its prototype configuration.
 */
package com.alvitra.service.jms;

public interface SCOProperties {
    String TRANSPORT_FACTORY = "transport.factory";
    String SOURCE_QUEUE_NAME = "source.queue.name";
    String ACK_QUEUE_NAME = "ack.queue.name";
    String EVENT_ID = "event.id";
    String POLLING_INTERVAL = "polling.interval";
}
