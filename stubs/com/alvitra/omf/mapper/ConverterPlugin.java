/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper;

/** A stateless conversion of one object into another. */
public interface ConverterPlugin<TFrom, TTo> {
    int getVersion();

    String getDescription();

    TTo convert(TFrom source) throws ConverterException;
}
