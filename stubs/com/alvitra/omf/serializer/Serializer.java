/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.serializer;

/** Turns serialized data back into an object. */
public abstract class Serializer {

    public abstract Object deserialize(byte[] data) throws SerializerException;
}
