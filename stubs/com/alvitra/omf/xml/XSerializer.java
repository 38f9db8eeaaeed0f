/*
 * Stand-in for the platform runtime (not the real product): only the members this project calls.
 * The XML work is handed on to XStream 1.4.21.
 */
package com.alvitra.omf.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.alvitra.omf.serializer.TextSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.SingleValueConverterWrapper;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * Object to XML and back. Every semantic type aliased at the XSerializerFactory names the root
 * element of its class (a SemanticType "FileEvent" gives {@code <FileEvent>}); fields are elements
 * named as the fields, underscores kept.
 */
public class XSerializer extends TextSerializer {

    private final String name;
    private final XStream xstream;
    private final DefaultsProvider defaultsProvider = new DefaultsProvider();
    private volatile boolean enforceXSerializer;

    XSerializer(String name) {
        this.name = name;
        this.xstream = new XStream(new XppDriver(new XmlFriendlyNameCoder("_-", "_")));
        this.xstream.addPermission(AnyTypePermission.ANY);
        this.xstream.registerConverter((Converter) new NullMarkerConverter(), XStream.PRIORITY_VERY_HIGH);
    }

    @Override
    public String serialize(Object object) throws XSerializerException {
        try {
            return xstream.toXML(object);
        } catch (RuntimeException error) {
            throw new XSerializerException(name + ": unable to serialize " + (object == null ? "null" : object.getClass().getName())
                    + " to XML. " + error.getMessage(), error);
        }
    }

    @Override
    public Object deserialize(String xml) throws XSerializerException {
        try {
            return xstream.fromXML(xml);
        } catch (RuntimeException error) {
            throw new XSerializerException(name + ": unable to deserialize XML. " + error.getMessage(), error);
        }
    }

    /** Reads XML of the given semantic type: the type's alias is made sure of first. */
    public Object deserialize(String semanticType, String xml) throws XSerializerException {
        addFieldAliases(semanticType);
        return deserialize(xml);
    }

    /** Makes the semantic type's name, if the factory knows it, the element name of its class. */
    public void addFieldAliases(String semanticType) {
        Class<?> type = XSerializerFactory.getInstance().lookupAliasedClass(semanticType);
        if (type != null) {
            alias(semanticType, type);
        }
    }

    /** Writes and reads the XStream system attribute (such as "class") under the given name. */
    public void mapAttribute(String alias, String systemAttribute) {
        xstream.aliasSystemAttribute(alias, systemAttribute);
    }

    public void setClassLoader(ClassLoader classLoader) {
        xstream.setClassLoader(classLoader);
    }

    /** While set, the null markers given to getDefaultsProvider() are read as null. */
    public void setEnforceXSerializer(boolean enforce) {
        this.enforceXSerializer = enforce;
    }

    public DefaultsProvider getDefaultsProvider() {
        return defaultsProvider;
    }

    @Override
    public XSerializer withDatePattern(String pattern) {
        XSerializer serializer = XSerializerFactory.getInstance().createSerializer(name + "[" + pattern + "]");
        serializer.xstream.registerConverter(new DateConverter(pattern, new String[0], TimeZone.getDefault()));
        return serializer;
    }

    public void useAttributeFor(Class<?> type, String fieldName) {
        xstream.useAttributeFor(type, fieldName);
    }

    void alias(String alias, Class<?> type) {
        xstream.alias(alias, type);
    }

    /** Per class, the marker (XConstants.NULL or XConstants.XSI_NIL) by which XML gives a null value. */
    public static class DefaultsProvider {
        private final Map<Class<?>, Object> defaults = new HashMap<>();

        public synchronized void setClassDefault(Class<?> type, Object value) {
            defaults.put(type, value);
        }

        synchronized Object getClassDefault(Class<?> type) {
            return defaults.get(type);
        }
    }

    /** Reads strings, giving null for an element or attribute marked as null by the String class default. */
    private class NullMarkerConverter extends SingleValueConverterWrapper {

        NullMarkerConverter() {
            super(new StringConverter());
        }

        @Override
        public Object fromString(String text) {
            if (enforceXSerializer && XConstants.NULL.equals(defaultsProvider.getClassDefault(String.class))
                    && XConstants.NULL.equals(text)) {
                return null;
            }
            return super.fromString(text);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            if (enforceXSerializer && XConstants.XSI_NIL.equals(defaultsProvider.getClassDefault(String.class))
                    && "true".equals(reader.getAttribute(XConstants.XSI_NIL))) {
                return null;
            }
            return fromString(reader.getValue());
        }
    }
}
