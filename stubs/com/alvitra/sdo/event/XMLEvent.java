/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying an XML document as text. */
public class XMLEvent extends IAbstractDataEvent {
    private String xml;

    public XMLEvent() {
    }

    public String getXML() throws SecurityViolationException { return xml; }
    public void setXML(String xml) throws SecurityViolationException, SDOException { this.xml = xml; }

    /** The document without its XML declaration. */
    public String getXFragment() throws SecurityViolationException {
        if (xml == null) return null;
        String text = xml.trim();
        if (text.startsWith("<?xml")) {
            int end = text.indexOf("?>");
            if (end >= 0) text = text.substring(end + 2).trim();
        }
        return text;
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return xml;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
