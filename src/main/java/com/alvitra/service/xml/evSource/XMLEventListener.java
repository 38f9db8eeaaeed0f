/*
 * Raises one XMLEvent for each XML node found at its XPath, carrying the node's XML text
 * unchanged. A new event is created from the configured event id every time. Checked failures are
 * logged and the node is skipped, while unchecked ones reach the caller.
 */
package com.alvitra.service.xml.evSource;

import com.alvitra.lib.xml.XMLNode;
import com.alvitra.lib.xml.XMLNodeEventListener;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sef.service.ServiceContext;

public class XMLEventListener implements XMLNodeEventListener {
    ServiceContext ctx;
    String eventId;
    String xpath;
    EventDatagramFactory datagramFactory;

    XMLEventListener(String xpath, String eventId, ServiceContext ctx, EventDatagramFactory datagramFactory) {
        this.xpath = xpath;
        this.eventId = eventId;
        this.ctx = ctx;
        this.datagramFactory = datagramFactory;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public String getXPath() {
        return xpath;
    }

    @Override
    public void onData(XMLNode node) {
        try {
            // The cast assumes the event id maps to an XMLEvent; XMLEventSource creates this
            // listener only after a probe event of that id passed the same type check.
            XMLEvent event = (XMLEvent)datagramFactory.createEvent(eventId);
            event.setXML(node.getXDoc());
            ctx.raiseEvent(event, 0);
        }
        catch(RuntimeException error) {
            throw error;
        }
        catch(Exception error) {
            ctx.logError("Unable to init XMLEvent for the record ["+xpath+"]. "+error.getMessage());
        }
    }
}
