/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.advisory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** Tells that a runtime object changed its state; its name is also its event id. */
public class StateAdvisory extends IAbstractDataEvent {
    private String name;
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    public StateAdvisory(String name, String eventGroupId, Map<String, String> properties) {
        setEventId(name);
        setEventGroupId(eventGroupId);
        this.name = name;
        if (properties != null) this.properties.putAll(properties);
    }

    public String getName() { return name; }
    public String getProperty(String key) { return properties.get(key); }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return null;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
