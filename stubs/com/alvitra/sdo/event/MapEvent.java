/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying named values. */
public class MapEvent extends IAbstractDataEvent {
    private Map<String, Object> map = new LinkedHashMap<String, Object>();

    public MapEvent() {
    }

    public Set<String> getMapNames() throws SecurityViolationException { return map.keySet(); }
    public Object getObject(String name) throws SecurityViolationException { return map.get(name); }
    public void setObject(String name, Object value) throws SecurityViolationException, SDOException { map.put(name, value); }
    public void setString(String name, String value) throws SecurityViolationException, SDOException { map.put(name, value); }
    public void setLong(String name, long value) throws SecurityViolationException, SDOException { map.put(name, value); }
    public void setShort(String name, short value) throws SecurityViolationException, SDOException { map.put(name, value); }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return map;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
