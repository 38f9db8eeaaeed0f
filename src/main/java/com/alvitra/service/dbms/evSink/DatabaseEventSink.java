package com.alvitra.service.dbms.evSink;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationException;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryBatch;
import com.alvitra.sdo.sql.SQLQueryFactory;
import com.alvitra.sdo.sql.SQLQueryInfo;
import com.alvitra.sdo.sql.SQLQueryInfoFactory;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.ExceptionEventListener;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.jdbc.StateNotificationEventListener;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class DatabaseEventSink
    extends AbstractService
    implements StateNotificationEventListener, ExceptionEventListener
{

    /**
     * Maximum number of reconnect-interval waits one request makes in blocking mode.
     */
    private static final int NUMBER_OF_TRYINGS_TO_CONNECT = 3;

    private boolean running = false;

    /**
     * Starts true so the first request runs init SQL and sets the commit mode. Set again whenever
     * the connection leaves CONNECTED or a reconnect wait happens; cleared only by
     * establishConnection.
     */
    private boolean dirtySession = true;
    private DatabaseConnection connection = null;
    private boolean isBlockingMode = false;
    private boolean isDynamicSQL = false;
    private boolean transacted = false;
    private JDBCFactory jdbcFactory = null;
    private SQLQueryBatch initSQL = null;    
    private SQLQuery staticQuery = null;
    protected String sqlInfoEventId = null;
    protected XSerializer serializer = null;
    protected EventDatagramFactory datagramFactory = null;
    
    protected MultiRowSetStrategy multiRowSetStrategy = null;

    /**
     * Executes the SQL carried by an incoming data event and wraps the
     * result into a new data event.
     * 
     * @param request  The incoming sql query event.
     *
     * @exception com.alvitra.sdo.excp.DatabaseSQLException If the sql
     * statement fails to execute.
     */
    public DataEvent processEvent(DataEvent request)
        throws DatabaseSQLException
    {
        ctx.logInfo("New dynamic SQL query data event for execution...");
        try
        {
            // The event data must be an SQLQuery or an SQLQueryBatch; the resulting row set is
            // wrapped into a new event of type DataEvent.
            return SDOUtils.createDataEvent("DataEvent", execute(request.getData()));
        }
        // Above code threw a number of exceptions.
        catch (
            DatagramFactoryException |
            SDOException |
            SecurityViolationException exception)            
        {
            // Errors that happen while wrapping the result are logged as critical and rethrown as
            // DatabaseSQLException.
            DatabaseSQLException ex = createDatabaseSQLException(exception);
            printSQLException(ex, false, true);
            throw ex;
        }
    }

    /**
     * Execute static SQL query as statically configured on service.
     * 
     * @exception com.alvitra.sdo.excp.DatabaseSQLException
     *                   is thrown if error occurs while executing.
     */
    public RowSet executeStaticQuery(ImmutableEventDatagram event)
        throws DatabaseSQLException
    {
        ctx.logInfo("New dynamic static query data event for execution...");
        // The incoming event content is not used; only the configured static query runs.
        if (staticQuery == null)
            throw new IllegalStateException("Static query is null. " +
                "Incoming request can not be processed.");
        return execute(staticQuery);
    }

    /**
     * Processes incomming SQL query probably resulting in Rowset return/out parameters
     * 
     * @exception com.alvitra.sdo.excp.DatabaseSQLException
     *                   is thrown if error occurs while executing.
     */
    public RowSet processQueryStatement(SQLQuery query)
        throws DatabaseSQLException
    {
        ctx.logInfo("New dynamic SQL query for execution...");
        return execute(query);
    }

    /**
     * Processes incomming SQL query batch.
     * 
     * @exception com.alvitra.sdo.excp.DatabaseSQLException
     *                   is thrown if error occurs while executing.
     */
    public RowSet processQueryBatch(SQLQueryBatch batch)
        throws DatabaseSQLException
    {
        ctx.logInfo("New dynamic SQL query batch for execution...");
        return execute(batch);
    }    

    /**
     * 
     * @param query SQLQuery or SQLQueryBacth object for execution.
     * @return Executed queries results.
     * 
     * @throws DatabaseSQLException
     *                   is thrown if error occurs while executing.
     */
    private RowSet execute(Object query) throws DatabaseSQLException
    {
        // Requests are accepted only between start or resume and stop, destroy or an interrupted
        // reconnect wait.
        if (!running)
            throw new IllegalStateException("Service is not started and can not process any data.");

        // Establishing connection and sending events before querying
        try
        {
            // Resolve/replace all Macros from SQL
            query = resolveQuery(query);
            // May block the calling thread; see establishConnection for how long.
            establishConnection();

            // throw exception to filter incoming event
            if (connection.getState() != ConnectionState.CONNECTED)
                throw new DatabaseSQLException(1000,
                    "Database connection to target database is not established. " +
                    "Can not process the request.");
            // A connected session whose set-up has not yet run is refused, so no query runs
            // without init SQL and the configured commit mode.
            if (dirtySession)
                throw new DatabaseSQLException(1000, 
                    "Database connection is dirty. Can not process the request.");
        }
        // Above code threw a number of exceptions...
        catch (
            DatabaseSQLException |
            SQLException |
            SQLQueryValidationException |
            SQLQueryParseException |
            SQLQueryException exception)
        {
            // A failure before execution has nothing to roll back; it is logged as critical and
            // rethrown.
            DatabaseSQLException ex = createDatabaseSQLException(exception);

            printSQLException(ex, false, true);

            throw ex;
        }

        // Send information about SQL query
        raiseSQLQueryInfoEvent(query);        

        // Execute require query
        try
        {
            // Commits whatever is still open on the connection, so this request's work forms its
            // own transaction and a later rollback undoes only that work.
            if (transacted)
                connection.commit();

            // Stays null when the query yields no row set.
            RowSet result = null;
            if (query instanceof SQLQuery)
            {
                ctx.logDebug("Executing incoming SQL query (timeout " +
                    jdbcFactory.getQueryTimeout() + " seconds).");
                List<RowSet> rowSets =
                    SQLQueryFactory.execute((SQLQuery)query,
                        jdbcFactory.getQueryTimeout(), connection);
                
                if (rowSets.size() > 1)
                {
                    ctx.logInfo("WARNING: Multiple row sets ("+ rowSets.size() +
                        ") detected, use strategy " + multiRowSetStrategy);
                    // Only one row set is returned. USE_LAST takes the last one; every other
                    // strategy takes the first.
                    switch (multiRowSetStrategy)
                    {
                        case USE_LAST:
                            result = rowSets.get(rowSets.size() -1);
                            break;                        
                        case USE_ALL:
                        case USE_FIRST:
                        default:
                            result = rowSets.get(0);
                            break;
                    }
                }
                else if (rowSets.size() == 1)
                    result = rowSets.get(0);
                
                // The dump is only for debugging; a serialization failure is logged and does not
                // fail the request.
                if (Trace.isDebugEnabled(this.getClass().getName()))
                { // Dump result only for debug purposes.
                    try
                    {
                        int i = 0;
                        for (RowSet rowSet : rowSets)
                            Trace.logDebug(this, "Query execution result (" + (++i) +
                                "): \n" + serializer.serialize(rowSet));                            
                    }
                    catch (SerializerException exception)
                    {
                        Trace.logError(this, "Serialization failed. Cause: " +
                            exception.getMessage());
                    }
                }
            }
            else if (query instanceof SQLQueryBatch)
            {
                int numberOfQueries = SQLQueryFactory.execute((SQLQueryBatch)query,
                    jdbcFactory.getQueryTimeout(), connection);
                
                // A batch produces no data rows. Its result is a row set that holds only a return
                // code, set to the value returned by the batch execution.
                result = new RowSet();
                result.getRowMetaData().setHasReturnCode(true);
                result.setReturnCodeValue(new Integer(numberOfQueries));
            }

            if (transacted)
            {
                Trace.logDebug(this, "Commiting changes...");
                try
                {
                    connection.commit();
                }
                catch (SQLException exception)
                { // Throw exception in case of failed commit.
                    Trace.logError(this, "Failed to commit transaction.");
                    // A failed commit is rethrown so the outer catch rolls the transaction back.
                    throw exception;
                }
            }
            ctx.logInfo("Incoming sql has been executed successfully.");

            return result;
        }
        // Above code threw a number of exceptions.
        catch (
            DatabaseSQLException |
            SQLException |
            SQLQueryValidationException |
            SQLQueryParseException |
            SQLQueryException exception)
        {
            // A failure after the session is ready rolls back and is logged at debug level only;
            // the caller still gets the exception.
            DatabaseSQLException ex = createDatabaseSQLException(exception);

            // The rollback also forces a connection state check, even when not transacted.
            rollback();

            printSQLException(ex, false, false);
            
            throw ex;
        }
    }

    /**
     * Waits for the jdbc connection to the database to be established and, when the
     * session is dirty, runs the init SQL and sets the commit mode. In blocking mode
     * the connection is awaited for a limited number of reconnect intervals.
     * 
     * @exception  com.streamscace.sdo.excp.DatabaseSQLException The sql exception
     *  has the driver errors.
     * @exception com.alvitra.sdo.excp.SQLQueryException   contains sql query statment in error
     *  and the parameters associated with the statement.
     */
    private void establishConnection()
        throws DatabaseSQLException, SQLException, SQLQueryParseException, SQLQueryValidationException, SQLQueryException
    {
        if (dirtySession || connection.getState() != ConnectionState.CONNECTED)
            ctx.logInfo("Waiting for database connection establishment...");
       
        // If not connected, force a state check and give it 2 seconds
        
        if (connection.getState() != ConnectionState.CONNECTED)
        {
            connection.forceStateCheck();
            
            // This wait runs whether or not blocking mode is on; an interrupt only restores the
            // interrupt flag and does not stop the service.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        
        
        int counter = 0;
        // In blocking mode a request waits at most 2 seconds plus three reconnect intervals; with
        // a 5000 ms interval that is 2 s + 3 × 5 s = 17 s before it goes on and fails. Outside
        // blocking mode only the 2 second wait applies.
        while (isBlockingMode &&
            connection.getState() != ConnectionState.CONNECTED && running)
        {
            // Any wait for reconnection marks the session dirty so that init SQL and the commit
            // mode are applied again to the new connection.
            dirtySession = true;
            //
            // wait for the connection to be reactivated
            //
            if (++counter > NUMBER_OF_TRYINGS_TO_CONNECT)
                break;
            //
            // othwise sleep for a re-connect interval
            //
            try {
                Thread.sleep(this.jdbcFactory.getReconnectInterval());
            }
            catch (InterruptedException error) {
                // An interrupt here stops the service: the loop ends, and every later request is
                // rejected until start or resume sets running again. The interrupt flag is not
                // restored, unlike the 2 second wait above.
                running = false;
            }
        }
        // Set-up runs only on a connected session. If the connection is still down, this method
        // returns normally and the state check in execute rejects the request.
        if (dirtySession && connection.getState() == ConnectionState.CONNECTED)
        {
            try {

                // set up the session -- initialize the database state as required.
                // execute the init sql.
                //
                if (initSQL != null)
                {
                    Statement stat = connection.createStatement();
                    try {
                        SQLQueryFactory.execute(initSQL, jdbcFactory.getQueryTimeout(), connection);
                    } finally {
                        stat.close();
                    }
                    Trace.logDebug(this, SQLQueryFactory.renderBatch(initSQL));
                    ctx.logInfo("Init SQL has been executed successfully.");
                }
                else
                    ctx.logInfo("Init SQL is not set. Skipping...");

                
                // set the commit mode according to the transacted mode
                //
                if (transacted)
                    connection.setAutoCommit(false);
                else
                    connection.setAutoCommit(true);

                // Cleared only after init SQL and the commit mode both succeed; on failure the
                // session stays dirty, so the next request retries the whole set-up.
                this.dirtySession = false;
            }
            
            // Above code threw a number of exceptions
            catch (
                SQLException |
                SQLQueryParseException |
                SQLQueryValidationException |
                SQLQueryException |
                DatabaseSQLException exception)
            {
                Trace.logError(this, "Initialization of connection failed.");
                throw exception;
            }
            
            // database connection is established
            //
            ctx.logInfo("Database connection established.");
        }
        else if (connection.getState() != ConnectionState.CONNECTED)
            ctx.logInfo("Database connection still not established.");            
    }

    /**
     * Create database sql exception object.
     * @param exception Original sql exception.
     * @return new database sql exception.
     */
    private DatabaseSQLException createDatabaseSQLException(Exception exception)
    {
        DatabaseSQLException result;

        // An existing DatabaseSQLException is reused, so its component name, connection name and
        // severity are overwritten in place. Causes that are not SQL exceptions get error code
        // 1023 with their message.
        if (exception instanceof DatabaseSQLException)
            result = (DatabaseSQLException)exception;
        else if (exception instanceof SQLException)
            result = new DatabaseSQLException((SQLException)exception);
        else
            result = new DatabaseSQLException(1023, exception.getMessage());
        result.setComponentName(ctx.getType() + "." + ctx.getName());
        result.setConnectionName(connection.getName());
        result.setSeverity(Severity.SEVERE);

        return result;
    }

    /**
     * Rolls back the current transaction when in transacted mode. Sql exceptions
     * raised by the rollback are logged and not rethrown.
     * 
     */
    private void rollback()
    {
        connection.forceStateCheck();

        if (transacted)    
            try
            { // Try to rollback.
                Trace.logInfo(this, "Rolling back changes...");
                connection.rollback();
            }
            catch (SQLException ex)
            { // Most probably nothing to rollback.
                ctx.logError("Unable to ROLLBACK transaction. " + ex.getMessage());
            }
    }

    /**
     * Report specifics of SQL exception to the log.
     *
     * @param event
     *          The database SQL exception to print
     * @param linked
     *          boolean if this is the next exception in a list
     * @param critical
     *          log as error if critical, otherwise as debug.
     */
    private void printSQLException(DatabaseSQLException event, boolean linked, boolean critical)
    {
        if (critical)
            ctx.logError("SQLException" + (linked ? "(next): " : ": ") +
                "Connection: " + event.getConnectionName() +
                "\nSeverity: " + event.getSeverity() +
                "\nError Code: " + event.getErrorCodeAsString() +
                "\nSQL State: " + event.getSQLState() +
                "\nMessage: " + event.getMessage());
        else
            ctx.logDebug("SQLException" + (linked ? "(next): " : ": ") +
                "Connection: " + event.getConnectionName() +
                "\nSeverity: " + event.getSeverity() +
                "\nError Code: " + event.getErrorCodeAsString() +
                "\nSQL State: " + event.getSQLState() +
                "\nMessage: " + event.getMessage());

        // check if there is a next exception and print it (recursively) if found.
        Throwable next;

        // Follows the cause chain only while each cause is a DatabaseSQLException and stops at the
        // first cause of any other type.
        if ((next = event.getCause()) != null)
        {
            if (next instanceof DatabaseSQLException)
                printSQLException((DatabaseSQLException)next, true, critical);
        }
    }

    /**
     * resolves the query scripts for macros
     * 
     * @param query SQLQuery or SQLQueryBatch object.
     * @return resolved SQLQuery/SQLQueryBatch object.
     * 
     * @throws SQLQueryParseException
     * @throws SQLQueryValidationException
     */
    private Object resolveQuery(Object query)
        throws SQLQueryParseException, SQLQueryValidationException
    {
        // The incoming batch is left untouched; a new batch of resolved queries is returned in the
        // same order.
        if (query instanceof SQLQueryBatch)
        {
            SQLQueryBatch batch = (SQLQueryBatch)query;
            SQLQueryBatch newBatch = new SQLQueryBatch();
            Iterator<SQLQuery> iter = batch.getObjectIterator();
            while (iter.hasNext())
                newBatch.addQuery(resolveQuery(iter.next()));
            
            return newBatch;
        }
        // The cast makes this call the SQLQuery overload; without it the call would resolve back
        // to this Object overload and recurse forever. Anything that is not a batch is cast to
        // SQLQuery, so callers must pass one of those two types.
        return resolveQuery((SQLQuery)query);
    }

    /**
     * resolves the query scripts for any dynamic sql or ${...} value provided.
     * @param query SQLQuery query object.
     * @return new SQLQuery as a result of resolve process with resolved script and parameters value.
     * @throws SQLQueryParseException            
     * @throws SQLQueryValidationException
     */
    private SQLQuery resolveQuery(SQLQuery query)
        throws SQLQueryParseException, SQLQueryValidationException
    {
        //
        // get macro processor and set values.
        //
        MacroProcessor processor = ctx.getMacroProcessor();

        // Build a new query instead of modifying the incoming one
        //
        SQLQuery newQuery = new SQLQuery(processor.process(query.getSqlScript()), query.getQueryType());

        Iterator<SQLQueryParameter> paramsIter = query.getParameterIterator();
        while (paramsIter.hasNext())
        {
            SQLQueryParameter param = paramsIter.next();
            // OUT parameters are added as the same instance, so the new query shares them with the
            // incoming one. All other modes are rebuilt with macros applied to both value and
            // default value.
            if (param.getMode() == SQLQueryParameterMode.OUT.getMode())
            {
                //
                // just copy OUT parameter
                //
                newQuery.getParameters().add(param);
            }
            else
            {
                // copy the parameter with processed default value and value
                //
                newQuery.getParameters().add( new SQLQueryParameter(
                    param.getName(), param.getType(), param.getTypeName(),
                    param.isNullable(), processor.process(param.getDefaultValue()), 
                    processor.process(param.getValue()),
                    param.getLength(), param.getPrecision(), param.getScale(),
                    param.isSearchable(), param.isReturnCode(), param.getOrdinal(),
                    param.getMode()));
            }
        }

        return newQuery;
    }

    /**
     * Raises SQL query info events describing the query or query batch
     * about to be executed.
     */
    private void raiseSQLQueryInfoEvent(Object sql)
    {
        try
        {
            ctx.logDebug("Filling in SQL query info object(s).");
            // Info events are raised before execution, so they are sent even when the query then
            // fails. A batch raises one event per query, and these events describe the
            // macro-resolved SQL.
            if (sql instanceof SQLQuery)
            {
                SQLQueryInfo info = SQLQueryInfoFactory.extractInfo(
                    (SQLQuery)sql, ctx.getType(), ctx.getName(),
                    jdbcFactory.getCatalog(), jdbcFactory.getUrl());
                
                DataEvent event = (DataEvent)datagramFactory.createEvent(sqlInfoEventId);
                event.setData(info);
                ctx.raiseEvent(event, 0);
            }
            else if (sql instanceof SQLQueryBatch)
            {
                List<SQLQueryInfo> infos = SQLQueryInfoFactory.extractInfo(
                    (SQLQueryBatch)sql, ctx.getType(), ctx.getName(),
                    jdbcFactory.getCatalog(), jdbcFactory.getUrl());
                
                for (SQLQueryInfo info : infos)
                {
                    DataEvent event = (DataEvent)datagramFactory.createEvent(sqlInfoEventId);
                    event.setData(info);
                    ctx.raiseEvent(event, 0);
                }
            }
            else
                ctx.logError("Invalid sql query object.");
            ctx.logDebug("SQL query info object(s) has been filled.");
        }            
        // Above code threw a number of exceptions
        catch (
            FabricEventSourceException |
            SecurityViolationException |
            DatagramFactoryException e)
        {
            // A failure to raise info events is only logged and never blocks execution of the
            // query.
            Trace.logError(this, "Failed to fill sql qiery info.");
            ctx.logError(e.getMessage());
        }
        catch (Exception error)
        {
            Trace.logError(this, "Failed to fill sql qiery info.");
            error.printStackTrace();
        }
    }

    //
    // JDBCConnection event handlers.
    //

    /**
     * Handles state change events on the jdbc connection, updates the suspect
     * state of the service and forwards the advisory.
     */
    public void onEvent(ConnectionStateChangeAdvisory e)
    {
        // forward the event to the service framework.
        ctx.logInfo("Database connection state changed: " + e.getState().toString());
        // Any state other than CONNECTED marks the session dirty. Returning to CONNECTED only
        // clears the suspect state; the session stays dirty until the next request runs the
        // set-up.
        if (e.getState() != ConnectionState.CONNECTED )
        {
            dirtySession = true;
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(),
                "Database connection state changed to " + e.getState().toString());
        }
        else
            ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
        
        try
        {
            // The advisory is stamped with this service's name before it is forwarded. Dispatch
            // failures are printed and not rethrown.
            e.setComponentName(ctx.getType() + "." + ctx.getName());
            ctx.raiseAdvisory(e);
        }
        catch (Exception ex)
        {
            System.out.println( "Event dispatch exception: " + ex.getMessage()  );
        }
    }

    /**
     * Handles DatabaseSQLException on jdbc connection. The exception is logged
     * and raised only while the connection is still connecting.
     */
    public void onEvent(DatabaseSQLException exception)
    {
        printSQLException(exception, false, false);

        // Exceptions are raised as events only while the connection is CONNECTING; in any other
        // state they are only logged at debug level.
        if (connection.getState() == ConnectionState.CONNECTING)
        { // Raise only while the connection is being established.
            try
            {
                ctx.raiseException(exception);
            }
            // Above code threw some exceptions.
            catch(Exception e)
            {
                Trace.logError(this, "Failed to raise exception. Cause: " + e.getMessage());
            }
        }
    }

    @Override
    public void doInit()
    {
        try
        {
            datagramFactory = context.getEventDatagramFactory();
        }
        catch (RuntimeException error)
        {
            ctx.logError("Service instantiation error: " + error.getMessage());
        }
        
        try
        {
            //
            // get the jdbc factory configuration
            //
            jdbcFactory = ctx.lookupJdbcFactoryProperty("jdbc.factory");

            //
            // get the blocking mode
            //
            isBlockingMode = ctx.lookupBooleanProperty("blocking.mode");

            ctx.logInfo("'BlockingMode' parameter of DB Event Sink is set to "+ isBlockingMode);

            //
            // get the dynamic sql mode
            //
            isDynamicSQL = ctx.lookupBooleanProperty("dynamic.sql.mode");            

            //
            // get static sql configuration
            //
            if (!isDynamicSQL)
            {
                // The static query is loaded only in non-dynamic mode; in dynamic mode staticQuery
                // stays null and executeStaticQuery rejects every call.
                try
                {
                    ObjectPropertyValue staticQueryObject = 
                        ctx.lookupObjectProperty("static.sql.query");

                    SemanticObjectReferenceStore.beginXact(context);
                    staticQuery = (SQLQuery)SemanticObjectReferenceStore.loadObject(staticQueryObject);
                    SemanticObjectReferenceStore.commitXact();                        
                }
                catch (ServiceConfigurationException error)
                {
                    // Without a static query, a non-dynamic service cannot serve any request, so
                    // initialisation fails here.
                    throw new IllegalStateException("Database event sink is in non-dynamic mode. " +
                        "Static SQL query should be specified.");
                }
            }
            ctx.logInfo("'Dynamic SQL mode' parameter of DB Event Sink is set to "+ 
                isDynamicSQL);

            //
            // get the transacted mode
            //
            transacted = ctx.lookupBooleanProperty("transacted.mode");
            ctx.logInfo("'Transacted mode' parameter of DB Event Sink is set to "+ transacted);

            //
            // get sql info eventId to be used by service.
            //
            sqlInfoEventId = ctx.lookupStringProperty("sql.info.event.id");
            ctx.logInfo("'SQL info EventId' parameter of DB Event Sink is set to "+ 
                sqlInfoEventId);

            // get multi row set strategy to be used by service.
             String mulipleRowSetStrategy =
                 sco.getServiceConfigurationProperties().getProperty("multi.row.set.strategy").toString();
             
             if (mulipleRowSetStrategy == null || mulipleRowSetStrategy.length() <= 0)
             {
                 ctx.logError("'MultiRowSetStrategy' parameter is not specified.");
                throw new RuntimeException("'MultiRowSetStrategy' parameter is not specified.");                 
             }
            // Enum.valueOf needs the exact constant name, such as USE_LAST, and throws
            // IllegalArgumentException for anything else.
            multiRowSetStrategy = MultiRowSetStrategy.valueOf(mulipleRowSetStrategy);
            
            ctx.logInfo("'MultiRowSetStrategy' parameter of DB Event Sink is set to "+ 
                multiRowSetStrategy.name());
            
            //
            // create a connection from the configuration data.
            //
            connection = jdbcFactory.createConnection();

            //
            // add the service as a state change listener on the connection.
            //
            connection.setStateNotificationEventListener(this);
            // Listeners are registered before start connects, so no state change or exception from
            // the first connect is missed.
            connection.setExceptionEventListener(this);

            //
            // pass the service logger to the connection.
            //
            if (ctx.getLogger() != null)
                connection.setServiceLogger(ctx.getLogger());

            //
            // get the user init sql that is executed on connect.
            //
            try
            {
                // Init SQL is optional. Any failure to read or load it, including a missing
                // property, leaves initSQL null and the set-up skips it.
                ObjectPropertyValue initSQLObject = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty("init.session.sql").
                        getValue();

                SemanticObjectReferenceStore.beginXact(context);
                initSQL = (SQLQueryBatch)SemanticObjectReferenceStore.loadObject(initSQLObject);
                SemanticObjectReferenceStore.commitXact();

                ctx.logInfo("Init SQL successfully retrieved from the repository.");
            }
            catch (Exception error)
            {
                ctx.logInfo("Init SQL is not set for the service.");
                Trace.logError(this, "Unable to get 'init SQL' script. " +
                    error.getMessage());
            }
            
            // The serializer is only used to dump row sets in debug logging.
            this.serializer =
                RuntimeContext.getInstance().getXSerializerFactory().createSerializer("ProcessQueueStateAdvisory2MailPluginSerializer");
        }
        catch (
            ObjectConfigurationException |
            ServiceConfigurationException |
            JDBCConfigurationException error)
        {
            ctx.logError(error.getMessage());
            throw new RuntimeException(error);
        }
    }

    /**
     * Resume the service and mark it as running.
     * 
     * @exception com.alvitra.sef.ServiceFrameworkException
     */
    public void resume()
        throws ServiceFrameworkException
    {
        super.resume();
        // Set only after super.resume returns, so a failed resume leaves the service not running.
        running = true;
    }

    /**
     * Start this service.
     * When the service starts create a database connection which
     * will try to open a connection. Failure to do so is not nessecarily
     * a service failure.
     * 
     * @exception com.alvitra.sef.ServiceFrameworkException
     */
    public void start()
        throws ServiceFrameworkException
    {
        // Running is set before connecting, so a failed connect does not fail start. The failure
        // is raised as an exception event, and requests then wait for or report the missing
        // connection.
        super.start();
        running = true;
        try
        {
            if (connection != null)
                connection.connect();
        }
        catch (DatabaseSQLException error)
        {
            ctx.logError("Database connection opening error: " + error.getErrorMessage());
            try {
                ctx.raiseException(createDatabaseSQLException(error));
            } catch (Exception ex) {
                System.out.println("Event dispatch exception: " + ex.getMessage()
                        + " for SQL Error: " + error.getMessage());
            }
        }
    }

    /**
     * Disconnect from the database.
     * 
     * @exception com.alvitra.sef.ServiceFrameworkException
     */
    public void stop()
        throws ServiceFrameworkException
    {
        // Cleared first so that a request waiting in a blocking reconnect loop leaves it at its
        // next check.
        running = false;
        //
        // disconnect from the database
        //
        try
        {
            if (connection != null)
                connection.disconnect();
        }
        catch (DatabaseSQLException error)
        {
            printSQLException(error, false, true);
        }
        super.stop();
    }

    /**
     * Mark the service as not running and destroy it.
     * 
     * @exception com.alvitra.sef.ServiceFrameworkException
     */
    public void destroy()
        throws ServiceFrameworkException
    {
        running = false;
        super.destroy();
    }

    public String getVersion() {return Version.getVersionString();}
    public int getMinorBuild() { return Version.getBuild(); }
    public int getMajorVersion() { return Version.getMajorVersion(); }
    public int getMinorVersion() { return Version.getMinorVersion(); }

    /**
     * Generate the DBEventSink SCO from code.
     */
    static public ServiceConfigurationObject generateSco()
        throws Exception
    {
        ServiceConfigurationObject sco;  // The service config
        RuntimeContext.getInstance();
        sco = ServiceConfigurationFactory.createServiceConfiguration( RuntimeContext.getInstance(), "prototype", "DBEventSink", false );
        sco.setServiceClassName(DatabaseEventSink.class.getName());
        sco.setServiceDescription("Executes dynamic and/or static SQL against the configured DBMS server.");
        sco.setServiceDisplayName("Database Event Sink");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // All object properties below are looked up under this /sql reference context.
        ReferenceContext ref = new ReferenceContext(new ReferenceContext(null, null), "/sql");
        
        // Lookup required semantics
        SemanticType rowSetSemanticType = RuntimeContext.getInstance().
            getSemanticTypeCache().lookupSemanticType("RowSet");
        SemanticType sqlQueryType = RuntimeContext.getInstance().
            getSemanticTypeCache().lookupSemanticType("SQLQuery");
        SemanticType sqlQueryBatchType = RuntimeContext.getInstance().
            getSemanticTypeCache().lookupSemanticType("SQLQueryBatch");
        
        EventHandler handler;
        
        // Set up static data executor
        handler = new EventHandler(sco,"executeStaticQuery","StaticQueryExecutor");
        // The static query handler ignores the request content; the RowSet type only defines the
        // event that triggers it.
        handler.bindRequestObject("event.rowset", rowSetSemanticType);
        handler.bindResponseObject("event.static.query.result", rowSetSemanticType);        
        sco.addEventHandler(handler);
        // Set up query executor
        handler = new EventHandler(sco,"processQueryStatement","QueryExecutor");
        handler.bindRequestObject("event.sql.query", sqlQueryType);
        handler.bindResponseObject("event.sql.query.result", rowSetSemanticType);
        sco.addEventHandler(handler);
        // Set up query batch executor        
        handler = new EventHandler(sco,"processQueryBatch","QueryBatchExecutor");
        handler.bindRequestObject("event.sql.query.batch", sqlQueryBatchType);
        handler.bindResponseObject("event.sql.query.batch.result", rowSetSemanticType);
        sco.addEventHandler(handler);                

        // add the service configuration properties
        ServiceConfigurationProperty prop;

        prop = sco.createProperty("blocking.mode", ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Blocking Mode");
        prop.setDescription("Specifies whether incoming query should be " +
            "enqueued till connection to DB server is established or immediately fail.");
        prop.setValue(Boolean.valueOf(false));
        sco.addProperty(prop);

        prop = sco.createProperty("dynamic.sql.mode", ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Dynamic SQL Mode");
        prop.setDescription("Specifies whether service is in dynamic mode or uses static query.");
        prop.setValue(Boolean.valueOf(true));
        sco.addProperty(prop);

        prop = sco.createProperty("transacted.mode", ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Transacted SQL Mode");
        prop.setDescription("Specifies whether service handles transactions or it is " +
            "JDBC connection responsibility.");
        // With transacted mode on, the service sets auto-commit off and commits or rolls back each
        // request itself.
        prop.setValue(Boolean.valueOf(true));
        sco.addProperty(prop);

        prop = sco.createProperty("init.session.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Init Session SQL");
        prop.setDescription("Specifies SQL query batch which should be executed upon DB " +
            "connection establishment to set up session.");
        prop.setValue(new ObjectPropertyValue("initSql", "SQLQueryBatch",ref));
        sco.addProperty(prop);

        prop = sco.createProperty("shutdown.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Shutdown SQL");
        prop.setDescription("Specifies SQL query batch which should be executed before DB " +
            "connection close.");
        prop.setValue(new ObjectPropertyValue("shutdownSql", "SQLQueryBatch",ref));
        sco.addProperty(prop);

        prop = sco.createProperty("jdbc.factory", ServicePropertyType.JDBC_FACTORY, null);
        prop.setLabel("JDBC Connection Factory");
        prop.setDescription("Specifies JDBC connection factory for DB connection establishment.");
        prop.setValue( new JDBCFactoryPropertyValue("FactoryName","FactoryType" ) );
        sco.addProperty(prop);
        
        prop = sco.createProperty("multi.row.set.strategy", ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Multi RowSet Result Strategy");
        prop.setDescription("Specifies strategy for multi rowset result.");
        prop.setRange(MultiRowSetStrategy.USE_FIRST + "," + MultiRowSetStrategy.USE_LAST +
            "," + MultiRowSetStrategy.USE_ALL);
        // Range values and the default must match enum constant names, since doInit parses the
        // value with valueOf.
        prop.setValue(MultiRowSetStrategy.USE_FIRST.name());
        sco.addProperty(prop);        

        prop = sco.createProperty("sql.info.event.id", ServicePropertyType.STRING, null);
        prop.setLabel("SQL Info EventId");
        prop.setDescription("Specifies event id for publishing SQL info information " +
            "(SQL executed by service).");
        // The same id is registered below as an actionable event of this service.
        prop.setValue("event.sql.info");
        sco.addProperty(prop);
        
        prop = sco.createProperty("static.sql.query", ServicePropertyType.OBJECT, null);
        prop.setLabel("Static SQL Query");
        prop.setDescription("Specifies SQL query object for static mode.");
        prop.setValue(new ObjectPropertyValue("staticSql", "SQLQuery",ref));
        sco.addProperty(prop);

        //
        // add the actionable e/exception events
        //

        SDOUtils.addDataEventPrototype("event.sql.info", "SQLQueryInfo");
        sco.addActionableEvent("event.sql.info" );
        sco.addException("exception.dbms.SQLStatement" );

        return sco;
    }
}
