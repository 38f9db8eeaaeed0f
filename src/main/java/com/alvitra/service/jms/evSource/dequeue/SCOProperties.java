package com.alvitra.service.jms.evSource.dequeue;

/**
 * Contains constants for JMS Dequeue SCO properties.
 * 
 */
public interface SCOProperties {
	
	/** Connection factory property name. */
	public static final String TRANSPORT_FACTORY = "transport.factory";
	/** Source queue name constant. */ 
	public static final String SOURCE_QUEUE_NAME = "source.queue.name";
	/** InboundFormat property name. */
	public static final String INBOUND_FORMAT	= "inbound.format";
	/** Polling interval property name. */
	public static final String POLLING_INTERVAL = "polling.interval";
	
	/** EventId property name. */
	public static final String EVENT_ID = "event.id";
}
