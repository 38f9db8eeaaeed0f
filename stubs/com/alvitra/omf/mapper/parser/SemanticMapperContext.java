/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper.parser;

import com.alvitra.sdo.ImmutableEventDatagram;

/** What statements run against: the mapping objects bound by alias, and the loader of mapped classes. */
public interface SemanticMapperContext {

    /** Names the dataspace the context works in. */
    void initDataspaceAccessor(String dataspace);

    /** The event being mapped, if the inbound object is one. */
    void setMacroProcessorEvent(ImmutableEventDatagram event);

    /** Binds the object to the alias; null unbinds it. */
    void addMappingObject(String alias, Object object);

    /** The object bound to the alias, null if none. */
    Object getMappingObject(String alias);

    ClassLoader getClassLoader();

    /** Drops every binding, the event and the dataspace. */
    void destroy();
}
