/*
 * Stand-in for the platform runtime (not the real product): only the members this project calls.
 * The serializers it makes hand on to XStream 1.4.21.
 */
package com.alvitra.omf.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.alvitra.Trace;
import com.alvitra.repository.types.SemanticType;

/**
 * Makes XSerializers and keeps the semantic type aliases: a type aliased here names its class's
 * element in every serializer, those made before and after.
 */
public final class XSerializerFactory {

    private static final XSerializerFactory INSTANCE = new XSerializerFactory();

    private final Map<String, Class<?>> aliases = new LinkedHashMap<>();
    private final Set<XSerializer> serializers = Collections.newSetFromMap(new WeakHashMap<>());
    private XSerializer defaultSerializer;

    private XSerializerFactory() {
    }

    public static XSerializerFactory getInstance() {
        return INSTANCE;
    }

    /** A new serializer with every alias known so far; null if it cannot be made. */
    public synchronized XSerializer createSerializer(String name) {
        try {
            XSerializer serializer = new XSerializer(name);
            for (Map.Entry<String, Class<?>> alias : aliases.entrySet()) {
                serializer.alias(alias.getKey(), alias.getValue());
            }
            serializers.add(serializer);
            return serializer;
        } catch (RuntimeException | LinkageError error) {
            Trace.logException(this, error, true);
            return null;
        }
    }

    public synchronized XSerializer getDefaultSerializer() {
        if (defaultSerializer == null) {
            defaultSerializer = createSerializer("DefaultXSerializer");
        }
        return defaultSerializer;
    }

    public synchronized boolean isAliased(String typeName) {
        return aliases.containsKey(typeName);
    }

    /** Makes the type name the element name of the type's class; a class that cannot be loaded is logged and skipped. */
    public synchronized void alias(SemanticType type) {
        Class<?> typeClass;
        try {
            typeClass = loadClass(type.getClassName());
        } catch (ClassNotFoundException | LinkageError error) {
            Trace.logError(this, "Unable to alias semantic type {}: class {} not found.",
                    new Object[] {type.getTypeName(), type.getClassName()});
            return;
        }
        aliases.put(type.getTypeName(), typeClass);
        for (XSerializer serializer : serializers) {
            serializer.alias(type.getTypeName(), typeClass);
        }
    }

    synchronized Class<?> lookupAliasedClass(String typeName) {
        return aliases.get(typeName);
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException error) {
                // falls back to the loader of the runtime
            }
        }
        return Class.forName(className, false, XSerializerFactory.class.getClassLoader());
    }
}
