/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper.parser;

import java.util.HashMap;
import java.util.Map;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * A context held in memory. The dataspace and the event are only held until destroy: no statement
 * form of this stand-in reads a dataspace or an event's macros, so no accessor is opened.
 */
public class LocalSemanticMapperContext implements SemanticMapperContext {
    private final ClassLoader classLoader;
    private final ServiceContext serviceContext;
    private final Map<String, Object> objects = new HashMap<>();
    private String dataspace;
    private ImmutableEventDatagram event;

    /** The service context, if given, logs what the context is set to. */
    public LocalSemanticMapperContext(ClassLoader classLoader, ServiceContext serviceContext) {
        this.classLoader = classLoader;
        this.serviceContext = serviceContext;
    }

    @Override
    public void initDataspaceAccessor(String dataspace) {
        this.dataspace = dataspace;
        if (serviceContext != null) serviceContext.logDebug("Mapper dataspace: " + dataspace);
    }

    @Override
    public void setMacroProcessorEvent(ImmutableEventDatagram event) {
        this.event = event;
        if (serviceContext != null) serviceContext.logDebug("Mapper event: " + event.getEventId());
    }

    @Override
    public void addMappingObject(String alias, Object object) {
        if (object == null) objects.remove(alias);
        else objects.put(alias, object);
    }

    @Override
    public Object getMappingObject(String alias) {
        return objects.get(alias);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void destroy() {
        objects.clear();
        event = null;
        dataspace = null;
    }
}
