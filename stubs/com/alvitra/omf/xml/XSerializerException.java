/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.xml;

import com.alvitra.omf.serializer.SerializerException;

/** A failure of XSerializer to write or read XML. */
public class XSerializerException extends SerializerException {
    private static final long serialVersionUID = 1L;

    public XSerializerException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
