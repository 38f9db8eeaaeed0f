package com.alvitra.service.dbms.evSource.sco;

/**
 * Property names for the database event source service configuration. Each constant's value is the
 * key stored in a configuration. Changing a string leaves configurations saved under the old key
 * unmatched. Values are the SQL text, class names, event id, flags and millisecond intervals the
 * descriptions name. Fields of an interface are implicitly public, static and final, so the
 * modifiers add nothing. Any class can use these names unqualified by implementing the interface.
 */
public interface SCOProperties 
{
    /**
     * Time interval, in milliseconds, to check event source data objects.
     */
    public final static String POLLING_INTERVAL = "polling.interval";
    
    /**
     * When service is in passive mode, this is the polling interval the module will
     * be queried on.
     */
    public final static String PASSIVE_POLLING_INTERVAL = "passive.polling.interval";
    
    /**
     * Value represents a class name of registered JDBCAbstractFactory implementation.
     */
    public final static String JDBC_FACTORY = "jdbc.factory";
    
    /**
     * Value specifies SQL query string for getting next row set for processing.
     */
    public final static String GET_NEXT_ROW_SET_SQL = "next.rowset.sql";
    
    /**
     * Value specifies SQL query string for getting next key for acknowledgement.
     */
    public final static String GET_NEXT_KEY_SQL = "next.key.sql";

    /**
     * Value specifies SQL query string used for acknowledgement.
     */
    public final static String ACKNOWLEDGE_SQL = "acknowledge.sql";
   
    /**
     * Value of this property contains sql query to be performed right after
     * database client connection initialization. Use this query to configure
     * connection attributes.
     */
    public final static String INIT_SQL = "init.session.sql";

    /**
     * Value of this property contains sql query to be performed right after
     * data source module startup. Use this query to initialize some host table
     * for the source.
     */
    public final static String START_UP_SQL = "startup.sql";
    
    /**
     * Value of this property contains sql query to be performed right before
     * data source module shutdown. Use it to clean up host source table.
     */
    public final static String SHUT_DOWN_SQL = "shutdown.sql";

    /**
     * Value of this property defines acknowledgement strategy implementation.
     */
    public final static String SOURCE_STRATEGY_CLASS_NAME = "source.strategy.class";
    
    /**
     * Value of this property defines event id to which table rows are converted to.
     */
    public final static String EVENT_ID = "event.id";
    
    /**
     * Determines whether an empty row set is treated as an exception.
     */
    public final static String EXCEPTION_ON_EMPTY_ROWSET = "exception.on.empty";
    
    /**
     * Represents boolean value for JDBC transacted mode that is set initially
     * when each session is created.
     */
    public final static String TRANSACTED_MODE = "transacted.mode";

    /**
     * Represents a SQL update statement for grouping acknowledge. The update 
     * statement updates all rows from the result set.  It is wise to use key
     * ranged where statement instead.
     */
    public final static String GROUP_MULTIROW_ACK = "group.multirow.ack";
    
    /**
     * Determines whether a stream will be formed using the whole rowset or 
     * each event fetched from database will be pushed to process engine 
     * immideately. 
     */
    public final static String STREAM_MULTIROW_RESULT = "stream.multirow.result";
}
