/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of every event class: id, source, time, correlation data, reply address and named properties.
 * The runtime marks an event coalesced once it has been raised.
 */
public abstract class IAbstractDataEvent implements EventDatagram {
    /** Assignable by subclasses (not the Java serialization constant). */
    protected long serialVersionUID = 1L;

    private String eventId;
    private byte[] eventSource;
    private Date timestamp = new Date();
    private String correlationId;
    private String eventGroupId;
    private String eventKey;
    private String replyTo;
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private boolean coalesced;

    protected IAbstractDataEvent() {
    }

    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }

    public byte[] getEventSource() { return eventSource; }
    public void setEventSource(byte[] eventSource) { this.eventSource = eventSource; }

    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }

    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }

    /** The correlation id as bytes; ISO-8859-1 keeps any byte value through the round trip. */
    public byte[] getCorrelationIdAsBytes() {
        return correlationId == null ? null : correlationId.getBytes(StandardCharsets.ISO_8859_1);
    }

    public void setCorrelationIdAsBytes(byte[] correlationId) {
        this.correlationId = correlationId == null ? null : new String(correlationId, StandardCharsets.ISO_8859_1);
    }

    public String getEventGroupId() { return eventGroupId; }
    public void setEventGroupId(String eventGroupId) { this.eventGroupId = eventGroupId; }

    public String getEventKey() { return eventKey; }
    public void setEventKey(String eventKey) { this.eventKey = eventKey; }

    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
    public void resetReplyTo() { this.replyTo = null; }

    public void setEventStringProperty(String name, String value) { properties.put(name, value); }
    public Set<String> getEventPropertyNames() { return properties.keySet(); }
    public Object getEventObjectProperty(String name) { return properties.get(name); }
    public boolean existsEventProperty(String name) { return properties.containsKey(name); }

    public boolean isCoalesced() { return coalesced; }
    public void setCoalesced(boolean coalesced) { this.coalesced = coalesced; }

    protected abstract Object getDataForAcknowledgement() throws SecurityViolationException, SDOException;

    protected abstract Object getAcknowledgementData() throws SecurityViolationException, SDOException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventId + "]";
    }
}
