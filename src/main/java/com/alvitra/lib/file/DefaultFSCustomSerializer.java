package com.alvitra.lib.file;

/**
 * Writes text as it is: a String as its bytes, a byte array unchanged, any other object as the
 * bytes of its toString(). Bytes use the platform default charset.
 */
public class DefaultFSCustomSerializer implements FSCustomSerializer {

	public byte[] toByteArray(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof byte[]) {
			return (byte[]) object;
		}
		return object.toString().getBytes();
	}
}
