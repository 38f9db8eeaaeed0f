/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.evh;

import java.io.Serializable;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;

/**
 * Binds a public method of a service to a request event id and, optionally, a response event id.
 * An event binding hands the handler the datagram; an object binding hands it the payload of the
 * request, unless its semantic type is "event".
 */
public class EventHandler implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String methodName;
    private final String handlerName;
    private String requestEventId;
    private String requestType;
    private boolean requestEventBinding;
    private String responseEventId;
    private String responseType;

    public EventHandler(ServiceConfigurationObject sco, String methodName, String handlerName) {
        this.methodName = methodName;
        this.handlerName = handlerName;
    }

    public void bindRequestEvent(EventDatagram prototype) {
        requestEventId = prototype.getEventId();
        requestType = "event";
        requestEventBinding = true;
    }

    public void bindRequestObject(String eventId, SemanticType type) {
        requestEventId = eventId;
        requestType = type == null ? null : type.getTypeName();
        requestEventBinding = false;
    }

    public void bindResponseEvent(EventDatagram prototype) {
        responseEventId = prototype.getEventId();
        responseType = "event";
    }

    public void bindResponseObject(String eventId, SemanticType type) {
        responseEventId = eventId;
        responseType = type == null ? null : type.getTypeName();
    }

    public void bindVoidResponseObject(String eventId) {
        responseEventId = eventId;
        responseType = "Void";
    }

    public String getMethodName() { return methodName; }
    public String getHandlerName() { return handlerName; }
    public String getRequestEventId() { return requestEventId; }
    public String getRequestType() { return requestType; }
    public boolean isRequestEventBinding() { return requestEventBinding; }
    /** The response event id, or null if the handler has none. */
    public String getResponseEventId() { return responseEventId; }
    public String getResponseType() { return responseType; }
}
