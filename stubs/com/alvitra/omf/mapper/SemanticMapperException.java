/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper;

import com.alvitra.sdo.IAbstractExceptionEvent;

/** Published as "exception.omf.SemanticMapper": a mapping or conversion failed (codes 3000-3015, 5036). */
public class SemanticMapperException extends IAbstractExceptionEvent {
    private static final long serialVersionUID = 1L;
    public static final String EXCEPTION_ID = "exception.omf.SemanticMapper";

    public SemanticMapperException(int code, String message) { super(EXCEPTION_ID, code, null, message, null, null); }
}
