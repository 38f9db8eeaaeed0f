/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

/** An event whose id, correlation data and properties can be set. */
public interface EventDatagram extends ImmutableEventDatagram {
    void setEventId(String eventId);
    void setEventSource(byte[] eventSource);
    void setCorrelationId(String correlationId);
    void setCorrelationIdAsBytes(byte[] correlationId);
    void setEventGroupId(String eventGroupId);
    void setEventKey(String eventKey);
    void setReplyTo(String replyTo);
    void resetReplyTo();
    void setEventStringProperty(String name, String value);
}
