package com.alvitra.service.dbms.evSink;

/**
 * Chooses which result rows feed computations when a query returns several.
 */
public enum MultiRowSetStrategy {
    /**
     * Use first row for computations
     */
    USE_FIRST,
    /**
     * Use last row for computations
     */
    USE_LAST,
    /**
     * Use all rows for computations
     */
    USE_ALL
}
