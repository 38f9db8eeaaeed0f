/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper;

/** A ConverterPlugin failed to convert its source. */
public class ConverterException extends SemanticMapperException {
    private static final long serialVersionUID = 1L;

    public ConverterException(int code, String message) { super(code, message); }
}
