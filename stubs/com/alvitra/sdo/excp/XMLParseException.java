/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.xml.Parsing". */
public class XMLParseException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.xml.Parsing";

    public XMLParseException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
}
