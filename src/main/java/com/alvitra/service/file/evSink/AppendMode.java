package com.alvitra.service.file.evSink;

/**
 * The File Event Sink append mode enumeration
 */
public enum AppendMode {
    /**
     * Declaration order fixes each constant's ordinal() and compareTo order.
     */
    APPEND,
    REPLACE,
    NEW
}
