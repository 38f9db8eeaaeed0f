package com.alvitra.service.dbms.evSink.sco;

/**
 * This class stores constant global names of different events and different semantic typed property
 * objects. Could be revised to store the default values for the properties to be used by different
 * events.
 */
public class SCOProperties {
    /**
     * Specifies the current JDBC factory Fully Qualified Name.
     */
    public final static String JDBC_FACTORY = "jdbc.factory";
    /**
     * Specifies the current session SQL statements. Separate with ;
     */
    public final static String INIT_SQL = "init.session.sql";
    /**
     * Specifies the SQL to shutdown the connection.
     */
    public final static String SHUT_DOWN_SQL = "shutdown.sql";
    /**
     * defines to use the blocking mode of the event loop or non-blocking one.
     */
    public final static String BLOCKING_MODE = "blocking.mode";
    /**
     * The actual static SQLQuery
     */

    public final static String STATIC_SQL_QUERY = "static.sql.query";
    /**
     * Set the dynamic SQL mode.
     */

    public final static String DYNAMIC_SQL_MODE = "dynamic.sql.mode";
    /**
     * Set the transaction mode.
     */

    public final static String TRANSACTED_MODE = "transacted.mode";

    /**
     * Set the event ID to extract SQL information.
     */
    public final static String SQL_INFO_EVENT_ID = "sql.info.event.id";

    /**
     * Defines the strategy in case we have multiple rows result set:
     * use first, use last or use all
     */
    public final static String MULTI_ROW_SET_STRATEGY = "multi.row.set.strategy";
}
