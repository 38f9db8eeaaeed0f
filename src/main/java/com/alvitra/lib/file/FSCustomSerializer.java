package com.alvitra.lib.file;

import com.alvitra.omf.serializer.SerializerException;

/**
 * Turns an object into the bytes that FileWriter writes in SPECIFIC output format.
 */
public interface FSCustomSerializer {

	byte[] toByteArray(Object object) throws SerializerException;
}
