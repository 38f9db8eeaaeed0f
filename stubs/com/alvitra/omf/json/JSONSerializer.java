/*
 * Stand-in for the platform runtime (not the real product): only the members this project calls.
 * The JSON work is handed on to Jackson (jackson-databind).
 */
package com.alvitra.omf.json;

import java.text.SimpleDateFormat;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.serializer.TextSerializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Object to JSON and back. Objects are written by their fields; JSON is read into plain values,
 * maps and lists.
 */
public class JSONSerializer extends TextSerializer {

    private final ObjectMapper mapper;
    private final boolean prettyPrint;

    JSONSerializer(ObjectMapper mapper, boolean prettyPrint) {
        this.mapper = mapper;
        this.prettyPrint = prettyPrint;
    }

    /** A serializer like this one that indents (or does not indent) what it writes. */
    public TextSerializer withPrettyPrint(boolean prettyPrint) {
        return new JSONSerializer(mapper, prettyPrint);
    }

    @Override
    public TextSerializer withDatePattern(String pattern) {
        return new JSONSerializer(mapper.copy().setDateFormat(new SimpleDateFormat(pattern)), prettyPrint);
    }

    @Override
    public String serialize(Object object) throws SerializerException {
        try {
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object)
                    : mapper.writeValueAsString(object);
        } catch (JsonProcessingException | RuntimeException error) {
            throw new SerializerException("Unable to serialize " + (object == null ? "null" : object.getClass().getName())
                    + " to JSON. " + error.getMessage(), error);
        }
    }

    @Override
    public Object deserialize(String json) throws SerializerException {
        try {
            return mapper.readValue(json, Object.class);
        } catch (JsonProcessingException | RuntimeException error) {
            throw new SerializerException("Unable to deserialize JSON. " + error.getMessage(), error);
        }
    }
}
