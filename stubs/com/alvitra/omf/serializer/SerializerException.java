/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.serializer;

/** A failure to turn an object into text or back. */
public class SerializerException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
