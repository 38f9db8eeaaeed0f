/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.mf.admin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.rowset.RowSet;

/**
 * The runtime's registry of semantic types (type name to Java class), shared with TypeFactory. Preloaded with
 * the built-in types: object, event, string, Void, RowSet, FileEvent, DataEvent, HTTPRequest, HTTPResponse and the sdo.sql types.
 */
public class SemanticTypeCache {
    private static final SemanticTypeCache INSTANCE = new SemanticTypeCache();

    private final Map<String, SemanticType> types = new LinkedHashMap<String, SemanticType>();

    private SemanticTypeCache() {
        put(new SemanticType("object", Object.class.getName()));
        put(new SemanticType("event", ImmutableEventDatagram.class.getName()));
        put(new SemanticType("string", String.class.getName()));
        put(new SemanticType("Void", Void.class.getName()));
        put(new SemanticType("RowSet", RowSet.class.getName()));
        put(new SemanticType("FileEvent", FileEvent.class.getName()));
        put(new SemanticType("DataEvent", DataEvent.class.getName()));
        put(new SemanticType("HTTPRequest", com.alvitra.sdo.http.HTTPRequest.class.getName()));
        put(new SemanticType("HTTPResponse", com.alvitra.sdo.http.HTTPResponse.class.getName()));
        put(new SemanticType("SQLQuery", com.alvitra.sdo.sql.SQLQuery.class.getName()));
        put(new SemanticType("SQLQueryParameter", com.alvitra.sdo.sql.SQLQueryParameter.class.getName()));
        put(new SemanticType("SQLQueryBatch", com.alvitra.sdo.sql.SQLQueryBatch.class.getName()));
        put(new SemanticType("SQLQueryInfo", com.alvitra.sdo.sql.SQLQueryInfo.class.getName()));
    }

    public static SemanticTypeCache getInstance() {
        return INSTANCE;
    }

    public synchronized SemanticType lookupSemanticType(String typeName) throws TypeNamingException {
        SemanticType type = types.get(typeName);
        if (type == null) throw new TypeNamingException("Unknown semantic type '" + typeName + "'");
        return type;
    }

    /** The name of the first type registered for exactly this class, or null. */
    public synchronized String resolveSemanticClass(Class<?> javaClass) {
        for (SemanticType type : types.values())
            if (type.getClassName().equals(javaClass.getName())) return type.getTypeName();
        return null;
    }

    synchronized boolean exists(String typeName) {
        return types.containsKey(typeName);
    }

    synchronized void put(SemanticType type) {
        types.put(type.getTypeName(), type);
        // a type of the project's own becomes an XML element name of the serializers
        if (!type.getClassName().startsWith("java.")) {
            com.alvitra.omf.xml.XSerializerFactory.getInstance().alias(type);
        }
    }
}
