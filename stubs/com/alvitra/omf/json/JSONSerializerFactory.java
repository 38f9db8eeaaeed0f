/*
 * Stand-in for the platform runtime (not the real product): only the members this project calls.
 * The serializers it makes hand on to Jackson (jackson-databind).
 */
package com.alvitra.omf.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** Makes JSON serializers that write objects (events included) by their fields. */
public final class JSONSerializerFactory {

    private static final JSONSerializerFactory INSTANCE = new JSONSerializerFactory();

    private final JSONSerializer defaultSerializer = createSerializer("DefaultJSONSerializer");

    private JSONSerializerFactory() {
    }

    public static JSONSerializerFactory getInstance() {
        return INSTANCE;
    }

    public JSONSerializer getDefaultSerializer() {
        return defaultSerializer;
    }

    public JSONSerializer createSerializer(String name) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return new JSONSerializer(mapper, false);
    }
}
