/*
 * Turns each XML fragment found at one XPath into a typed object and raises it as a DataEvent.
 * init runs once from the constructor and prepares everything onData needs. It creates a probe
 * event to learn the payload class and resolves that class to a semantic type name. It also
 * records the last XPath step as the fragment's root tag. onData then creates a fresh event for
 * each node, renames the root tag to the semantic type where the two differ, deserializes the text
 * and raises the event.
 */
package com.alvitra.service.xml.evSource;

import com.alvitra.lib.xml.XMLNode;
import com.alvitra.lib.xml.XMLNodeEventListener;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.service.ServiceContext;

public class DataEventListener implements XMLNodeEventListener {
    ServiceContext ctx;
    String eventId;
    String xpath;
    EventDatagramFactory datagramFactory;
    XSerializer serializer = null;
    String rootElement;
    String semanticType;
    /**
     * True only when the trimmed last XPath step differs from the semantic type name, so onData
     * leaves the XML text unchanged when they match.
     */
    boolean needReplace = false;

    DataEventListener(String xpath, String eventId, ServiceContext ctx, EventDatagramFactory datagramFactory, XSerializer serializer) {
        this.xpath = xpath;
        this.eventId = eventId;
        this.ctx = ctx;
        this.datagramFactory = datagramFactory;
        this.serializer = serializer;
        init();
    }

    /**
     * The probe event is used only to read its payload class; onData creates its own event for
     * each node.
     */
    private void init() {
        try {
            DataEvent e = (DataEvent)datagramFactory.createEvent(eventId);
            Class<?> payloadClass = e.getPayloadClass();
            SemanticTypeCache cache = RuntimeContext.getInstance().getSemanticTypeCache();
            semanticType = cache.resolveSemanticClass(payloadClass);
            // rootElement is the last XPath step: "//ROOT_ELEMENT" gives "ROOT_ELEMENT" and
            // "/order" gives "order".
            rootElement = xpath;
            int pos = xpath.lastIndexOf('/');
            if(pos >= 0)
                rootElement = rootElement.substring(pos+1);
            if(!semanticType.equals(rootElement.trim()))
                needReplace = true;
        }
        catch(Exception error) {
            // Any failure here escapes the constructor, so the service cannot build this listener
            // and its setup fails.
            throw new RuntimeException("Unable to init listener for ["+xpath+"] XML fragment."+error.getMessage());
        }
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
            DataEvent event = (DataEvent)datagramFactory.createEvent(eventId);
            String xdoc = node.getXDoc();
            // Rewrites the opening, closing and empty root tags to the semantic type name; an
            // opening tag keeps its attributes.
            if(needReplace) {
                // With rootElement "item" and semanticType "Order", "<item id='1'>" becomes
                // "<Order id='1'>", and "<item>" becomes "<Order>" because the unmatched group
                // adds nothing.
                xdoc = xdoc.replaceAll("<\\s*"+rootElement+"(\\s[^>]*)?>", "<"+semanticType+"$1>");
                xdoc = xdoc.replaceAll("</\\s*"+rootElement+"\\s*>", "</"+semanticType+">");
                xdoc = xdoc.replaceAll("<\\s*"+rootElement+"\\s*/>", "<"+semanticType+"/>");
            }
            // This is called again for every node before deserializing, with the same semantic
            // type each time.
            serializer.addFieldAliases(semanticType);
            Object actualObject = serializer.deserialize(xdoc);
            event.setData(actualObject);
            ctx.raiseEvent(event, 0);
        }
        catch(RuntimeException error) {
            throw error;
        }
        catch(Exception error) {
            ctx.logError("Unable to init DataEvent for the record ["+xpath+"]. "+error.getMessage());
        }
    }
}
