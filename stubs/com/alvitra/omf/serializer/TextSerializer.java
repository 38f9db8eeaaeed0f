/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.serializer;

import java.nio.charset.StandardCharsets;

/** A serializer whose form is text; bytes are read as UTF-8 text. */
public abstract class TextSerializer extends Serializer {

    public abstract String serialize(Object object) throws SerializerException;

    public abstract Object deserialize(String text) throws SerializerException;

    /** A serializer like this one that writes and reads dates in the given SimpleDateFormat pattern. */
    public abstract TextSerializer withDatePattern(String pattern);

    @Override
    public Object deserialize(byte[] data) throws SerializerException {
        return deserialize(new String(data, StandardCharsets.UTF_8));
    }
}
