/*
 * Defines dotted lower-case string constants used as configuration property keys. The class holds
 * only the key names, with no defaults, types or lookup logic, so changing a value changes which
 * stored property a reader finds.
 */
package com.alvitra.service.mapper.evSink.sco;

public class SCOProperties
{

    public static final String SEMANTIC_MAP = "semantic.map"; 
    public static final String TARGET_OBJECT = "target.object";
    public static final String SOURCE_OBJECT = "source.object";
    public static final String SOURCE_OBJECTS = "source.objects";
    public static final String ENABLE_CUSTOMIZATION = "enable.customization";
    public static final String SOURCE_VALIDATION = "source.validation";
    public static final String TARGET_VALIDATION = "target.validation";
    public static final String DEFAULT_DATASPACE = "default.dataspace";
    public static final String ALIAS = "alias";
    public static final String EXPRESSION = "expression";
    public static final String DATA_FORMAT = "data.format";
    public static final String DATE_PATTERN = "date.pattern";
    public static final String ENCODING = "encoding";
}
