package com.alvitra.service.dbms.evSource.mod;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryBatch;
import com.alvitra.sdo.sql.SQLQueryFactory;
import com.alvitra.sdo.sql.SQLQueryMapper;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * <p>
 * The <code>SQLEventStreamSource</code> class provides an event source module
 * that is able to stream the results of a pre-defined query.
 * </p>
 * <p>
 * This module supports multi-row acknowledgements; as well as, the ability to
 * stream multi-row result sets.
 * </p>
 */
public class SQLEventStreamSource
    implements IDatabaseEventSource{
    
    /*
     * --------------------------------------------------------------
     * Instance Variables
     * --------------------------------------------------------------  
     */    
    
    private transient DatabaseConnection connection = null;
    /**
     * Each of these query fields stays null when its property fails to load in init. In that case
     * the startup and shutdown scripts are skipped, getNextKey returns null and acknowledge does
     * nothing. getNextRowSetQuery has no such fallback, because a failure to load it leaves init
     * with an exception.
     */
    private transient SQLQueryBatch startUpSQL = null;
    private transient SQLQueryBatch shutDownSQL = null;
    private transient SQLQuery getKeyQuery = null;
    private transient SQLQuery acknowledgeQuery = null;
    private transient SQLQuery getNextRowSetQuery = null;
    /**
     * Passed unchanged to every SQLQueryFactory.execute call in this class. It stays zero until
     * init assigns it.
     */
    private transient int queryTimeout = 0;
    /**
     * Each mapper is built in init from its matching query. It is consulted only when a caller
     * passes a non-null RowSet.
     */
    private transient SQLQueryMapper getNextQueryMapper = null;
    private transient SQLQueryMapper acknowledgeQueryMapper = null;
    /**
     * These two flags are only stored and read back through their setters and getters. None of the
     * query methods in this class consult them.
     */
    private transient boolean useMultiRowAck = false;
    private transient boolean useMultiRowStream = false;
    
    private static final String DESCRIPTION =
        "The module allows an SQL Result to produce an Event Stream.";
    
    private static final String VENDOR_STRING =
        "SQL Result Streamer Change Capture v1.1";
    
    /*
     * --------------------------------------------------------------
     * Public Methods
     * --------------------------------------------------------------  
     */
    
    /**
     * Acknowledges complete processing of the last RowSet result during a successful
     * transaction operation. The parameter <code>RowSet</code> is the last RowSet
     * value obtained from the method call to <code>getNextRowSet</code>.
     * 
     * @param result   A <code>RowSet</code> object that is to be acknowledged as having
     *  completed transaction processing.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown
     *  if the acknowledge SQL operation fails.
     */
    public void acknowledge( RowSet result )
        throws DatabaseSQLException {

        // Also reached when acknowledge.sql did not load in init, so acknowledging becomes a
        // silent no-op rather than an error.
        if( acknowledgeQuery == null ){
            return;
        }
        
        try{
            
            Statement stat = connection.createStatement();
            try{
            // The configured query runs as loaded when no RowSet is given or when the mapper
            // returns an empty list.
            SQLQuery temp = acknowledgeQuery;
            
            if( result != null ){
                
                List<SQLQuery> results = acknowledgeQueryMapper.map( result );
                
                if( results.size() > 0 ){
                    
                    // Only the first mapped query is executed, and any further entries in the list
                    // are not run.
                    temp = results.get( 0 );
                }
            }
            
            SQLQueryFactory.execute( temp, queryTimeout, connection );
            }finally{
            stat.close();
            }
        }
        catch( SQLException error ){    
            
            // JDBC errors are wrapped here directly and are not raised on the connection, unlike
            // the cases routed through wrapException.
            throw new DatabaseSQLException( error );
        }
        catch( SQLQueryValidationException error ){
        
            // wrapException always throws, so none of these handlers falls through to code after
            // the try block.
            this.wrapException( error );
        }
        catch( SQLQueryParseException error ){
            
            this.wrapException( error );
        }
        catch( SQLQueryException error ){
            
            this.wrapException( error );
        }
        catch( RuntimeException error ){
            
            this.wrapException( error );
        }
    }
    
    /**
     * Returns a <code>RowSet</code> object containing the query result set values.
     * The method only returns a <code>RowSet</code> if a value was actually
     * returned by the query source, otherwise the caller will get back a NULL value.
     * 
     * @param rowSetIds  An optional parameter that can be used to control what RowSet
     *  is to be return by the method call.
     * @return  A <code>RowSet</code> object holding the query result.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown
     *  if the SQL operation fails.
     */
    public RowSet getNextRowSet( RowSet rowSetIds )
        throws DatabaseSQLException {
        
        RowSet result = null;
        
        try{
            
            // With no identifiers, the configured row set query runs unmapped.
            SQLQuery temp = getNextRowSetQuery;
            
            if( rowSetIds != null ){
                
                List<SQLQuery> results = getNextQueryMapper.map( rowSetIds );
                
                if( results.size() > 0 ){
                
                    temp = results.get( 0 );
                }else{
                    
                    // Identifiers were supplied but mapped to no query, so nothing is executed.
                    // The caller gets the same null it would get for an empty result.
                    return null;
                }
            }
            
            List<RowSet> rowSets = SQLQueryFactory.execute( temp, queryTimeout, connection );
            
            // Only exactly one row set counts as a result. Two or more are logged, and the method
            // then returns null, just as it does for zero.
            if( rowSets.size() > 1 ){

                Trace.logError( this, "Multiple row sets detected during [Row Set retrieval] operation." );
            }else if( rowSets.size() == 1 ){

                result = rowSets.get( 0 );
            }
        }
        catch( SQLQueryValidationException error ){
        
            this.wrapException( error );
        }
        catch( SQLQueryParseException error ){
            
            this.wrapException( error );
        }
        catch( SQLQueryException error ){
            
            this.wrapException( error );
        }
        catch( RuntimeException error ){
            
            this.wrapException( error );
        }
        
        // Reached only on success, since every catch branch ends in wrapException, which throws.
        return result;
    }
    
    /**
     * Retrieves the next set of monitored database identity key values.
     * 
     * @return  A <code>RowSet</code> object containing the key values that identify
     *  monitored database table records, or <code>null</code> if no key query
     *  is configured.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown
     *  if the SQL operation fails.
     */
    public RowSet getNextKey()
        throws DatabaseSQLException{ 
        
        // next.key.sql did not load in init, so there is no key to fetch.
        if( getKeyQuery == null ){
            
            return null;
        }
        
        RowSet result = null;
        
        try{
            
            List<RowSet> rowSets = SQLQueryFactory.execute( getKeyQuery, queryTimeout, connection );
            
            // Same rule as getNextRowSet: more than one row set is logged and yields null.
            if( rowSets.size() > 1 ){

                Trace.logError( this, "Multiple row sets detected during [Key retrieval query] operation." );
            }else if( rowSets.size() == 1 ){

                result = rowSets.get( 0 );
            }
        }
        catch( SQLQueryValidationException error ){
        
            this.wrapException( error );
        }
        catch( SQLQueryParseException error ){
            
            this.wrapException( error );
        }
        catch( SQLQueryException error ){
            
            this.wrapException( error );
        }
        catch( RuntimeException error ){
            
            this.wrapException( error );
        }
        
        return result;
    }
    
    
    /**
     * Executes the startup SQL statement. The method executes using the provided database
     * connection.
     * 
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown
     *  if the SQL operation fails.
     * @throws ServiceConfigurationException  A <code>ServiceConfigurationException</code> is
     *  thrown if the service module configuration is invalid.
     */
    public void execStartUpScript()
        throws DatabaseSQLException, ServiceConfigurationException {
        
        try{
            
            // Null when startup.sql did not load in init, and the script is then skipped without
            // notice.
            if( startUpSQL != null ){
            
                try{
                Statement stat = connection.createStatement();
                try{
                SQLQueryFactory.execute( this.startUpSQL, queryTimeout, connection );
                }finally{
                stat.close();
                }
                }catch( SQLException error ){    
                    
                    throw new DatabaseSQLException( error );
                }
                catch( Exception error ){
                    
                    // wrapException raises the error on the connection before it throws. The
                    // RuntimeException it throws is then caught by the outer handler below.
                    this.wrapException( error );
                }
            }
        }
        catch( Exception error ){
            
            // Every Exception raised above ends here, is logged and reaches the caller as the
            // declared DatabaseSQLException: the one from the inner handler, or the one that
            // wrapException raised on the connection and wrapped.
            Trace.logError( this, error.getMessage() );
            throw ( error instanceof DatabaseSQLException ) ? (DatabaseSQLException)error : (DatabaseSQLException)error.getCause();
        }
    }
    
    /**
     * Executes the shutdown SQL statement. The method executes using the provided database
     * connection.
     * 
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown
     *  if the SQL operation fails.
     * @throws ServiceConfigurationException  A <code>ServiceConfigurationException</code> is
     *  thrown if the service module configuration is invalid.
     */
    public void execShutDownScript()
        throws DatabaseSQLException, ServiceConfigurationException {
        
        try{
            
            // Null when shutdown.sql did not load in init. Failures are handled the same way as
            // the startup script, logged and rethrown.
            if( shutDownSQL != null ){
                
                try{
                    
                    Statement stat = connection.createStatement();
                    try{
                        SQLQueryFactory.execute( this.shutDownSQL, queryTimeout, connection );
                    }finally{
                        stat.close();
                    }
                }catch( SQLException error ){    
                    
                    throw new DatabaseSQLException( error );
                }
                catch( Exception error ){
                    
                    this.wrapException( error );
                }
            }
        }catch( Exception error ){
            
            Trace.logError( this, error.getMessage() );
            throw ( error instanceof DatabaseSQLException ) ? (DatabaseSQLException)error : (DatabaseSQLException)error.getCause();
        }
    }
    
    /**
     * Called to initialize the <code>IDatabaseEventSource</code> implementation.
     * 
     * @param connection  A <code>DatabaseConnection</code> object reflecting the session
     *  that is to be used during the processing cycle of this service module.
     * @param queryTimeout  An <code>int</code> value reflecting the query execution timeout
     *  value for code SQL operations.
     * @param sco  A <code>ConfigurationObject</code> reflecting the semantic object
     *  configuration associated with this service module.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown if
     *  the initialization operation fails.
     */
    public void init( DatabaseConnection connection, int queryTimeout, ConfigurationObject sco )
        throws DatabaseSQLException{

        RuntimeContext runtimeCtx = RuntimeContext.getInstance();
        // Must be assigned before any property is loaded, because wrapException dereferences the
        // connection for its name and to raise the error.
        this.connection = connection;
        this.queryTimeout = queryTimeout;
        
        try{
            
            try{
            
                // Each optional property loads in its own try block. A failure is logged and
                // leaves only that field null, while the remaining properties still load.
                ObjectPropertyValue startupSQL = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty( "startup.sql" ).getValue();
                
                // Each load runs inside its own begin/commit pair against the runtime context
                // obtained once above.
                SemanticObjectReferenceStore.beginXact( runtimeCtx );
                this.startUpSQL = (SQLQueryBatch)SemanticObjectReferenceStore.loadObject( startupSQL );
                SemanticObjectReferenceStore.commitXact();
            }
            catch( Exception error ){ Trace.logError( this, error.getMessage() ); }
            
            try{
            
                ObjectPropertyValue shutdownSQL = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty( "shutdown.sql" ).getValue();
                
                SemanticObjectReferenceStore.beginXact( runtimeCtx );
                this.shutDownSQL = (SQLQueryBatch)SemanticObjectReferenceStore.loadObject( shutdownSQL );
                SemanticObjectReferenceStore.commitXact();
            }
            catch( Exception error ){ Trace.logError( this, error.getMessage() ); }
            
            try{
            
                ObjectPropertyValue getNextKeySQL = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty( "next.key.sql" ).getValue(); 
                
                SemanticObjectReferenceStore.beginXact( runtimeCtx );
                this.getKeyQuery = (SQLQuery)SemanticObjectReferenceStore.loadObject( getNextKeySQL );
                SemanticObjectReferenceStore.commitXact();
            }
            catch( Exception error ){ Trace.logError( this, error.getMessage() ); }
            
                // The row set query is mandatory, so failures here are not swallowed.
                ObjectPropertyValue getNextSQL = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty( "next.rowset.sql" ).getValue();
                
                SemanticObjectReferenceStore.beginXact( runtimeCtx );
                this.getNextRowSetQuery = (SQLQuery)SemanticObjectReferenceStore.loadObject( getNextSQL );
                SemanticObjectReferenceStore.commitXact();
                // Built only after the query has loaded and committed, since the mapper is
                // constructed from that query.
                this.getNextQueryMapper = new SQLQueryMapper( getNextRowSetQuery, 1 );
                
            
            try{
            
                ObjectPropertyValue acknowledgeSQL = (ObjectPropertyValue)
                    sco.getServiceConfigurationProperties().getProperty( "acknowledge.sql" ).getValue();
                
                SemanticObjectReferenceStore.beginXact( runtimeCtx );
                this.acknowledgeQuery = (SQLQuery)SemanticObjectReferenceStore.loadObject( acknowledgeSQL );
                SemanticObjectReferenceStore.commitXact();
                this.acknowledgeQueryMapper = new SQLQueryMapper( acknowledgeQuery, 1 );
            }
            catch( Exception error ){ Trace.logError( this, error.getMessage() ); }
        }
        catch( RuntimeException error ){
            
            // Failures from the mandatory row set query reach these handlers. wrapException turns
            // each one into an unchecked exception, which leaves init even though only
            // DatabaseSQLException is declared.
            this.wrapException( error );
        }
        catch( ObjectConfigurationException error ){
        
            this.wrapException( error );
        }
        catch( ServiceConfigurationException error ){
            
            this.wrapException( error );
        }
    }
    
    /**
     * Raises the failure on the connection, then always throws an unchecked RuntimeException
     * wrapping it. This lets it be called for checked and unchecked errors alike without a
     * matching throws clause. It needs init to have set the connection first, otherwise it fails
     * with a NullPointerException before raising anything.
     */
    private void wrapException( Throwable error ){
        
        // Every wrapped failure carries the same code and only the original message. The original
        // exception object is not attached as a cause.
        DatabaseSQLException sqlEx = new DatabaseSQLException( 
            1024, error.getMessage() );
        
        sqlEx.setConnectionName( connection.getName() );
        connection.raiseException( sqlEx );
        
        throw new RuntimeException( sqlEx );
    }
    
    /**
     * This operation indicates whether or not an acknowledge session query has been
     * configured. This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the module supports a acknowledge query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsAcknowledgeQuery(){
        
        // Fixed answer, independent of whether acknowledge.sql actually loaded in init.
        return true;
    }  
    
    /**
     * This operation indicates whether or not a get next key session query has been
     * configured. This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports a get next key query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsGetNextKeyQuery(){
        
        return false;
    }
    
    /**
     * This operation indicates whether or not a get next row set query has been
     * configured. This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the module supports a get next row set query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsGetNextRowSetQuery(){
        
        return true;
    }
    
    /**
     * This operation indicates whether or not a session initialization query has been
     * configured. This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the module supports a session initialization query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsSessionInitQuery(){
        
        return true;
    }
    
    /**
     * This operation indicates whether or not a start up query has been configured.
     * This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports a start up query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsStartupQuery(){
        
        return false;
    }
    
    /**
     * This operation indicates whether or not a shutdown query has been configured.
     * This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports a shutdown query; otherwise,
     *  <code>false</code>.
     */
    public boolean supportsShutdownQuery(){
        
        return false;
    }
    
    /**
     * Indicates to the calling operation that the module does support
     * multi-row result sets. This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the module supports multi-row result sets;
     *  otherwise, <code>false</code>.
     */
    public boolean supportsMutiRowResult(){
        
        return true;
    }
    
    /**
     * Indicates whether this source can support streaming of result sets that
     * contain multiple rows.  This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the source can stream multi-row result sets; otherwise,
     * <code>false</code>.
     */
    public boolean supportsMultiRowResultStreaming(){
        
        return true;
    }
    
    /**
     * Controls whether the source streams multi-row result sets on an event
     * by event basis.  If <code>true</code> is passed, then the source will
     * be configured for multi-row streaming; otherwise, the source is switched
     * to a single-row result retrieval mode.
     *
     * @param stream <code>true</code> if the source should stream multi-row
     * result sets; otherwise, <code>false</code>.
     */
    public void setMultiRowResultStreaming( boolean stream ){
        
        this.useMultiRowStream = stream;
    }
    
    /**
     * Indicates whether this source is actively streaming multi-row results
     * or acting with the traditional single-row result mode.
     *
     * @return <code>true</code> if the source streams multi-row result sets;
     *  otherwise, <code>false</code>.
     */
    public boolean isMultiRowResultStreaming(){
        
        return this.useMultiRowStream;
    }
    
    /**
     * Indicates to the calling operation that the module does support
     * multi-row acknowledgements. This method always returns <code>true</code>.
     *
     * @return <code>true</code> if the module supports multi-row transaction acknowledgements;
     *  otherwise, <code>false</code>.
     */
    public boolean supportsMutiRowAcknowledge(){
        
        return true;
    }
    
    /**
     * Sets the multi-row transaction acknowledgement support on the module.
     *
     * @param group  A <code>true</code> is passed if the block is to be acknowledged
     *  as a group transaction, and <code>false</code> if the block is to be acknowledged
     *  on a record by record basis.
     */
    public void setMultiRowAcknowledge( boolean group ){
        
        this.useMultiRowAck = group;
    }
    
    /**
     * Indicates to the calling operation whether the module is currently configured to
     * use multi-row transaction acknowledgements or not.
     *
     * @return <code>true</code> if the module is currently using multi-row
     *  transaction acknowledgements; otherwise, <code>false</code>.
     */
    public boolean isMutiRowAcknowledge(){
        
        return this.useMultiRowAck;
    }
    
    /**
     * UNSUPPORTED OPERATION. Executes the setup of the database source.
     *
     * @throws ServiceConfigurationException  A <code>ServiceConfigurationException</code> is
     *  always thrown, as the operation is unsupported.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown if
     *  the setup operation fails.
     */
    public void runSetup()
        throws ServiceConfigurationException, DatabaseSQLException {
        
        throw new ServiceConfigurationException( "Unsupported Capability." );
    }
    
    /**
     * This operation indicates whether or not this module supports the administrator only
     * initialization query operation. This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports an initialization query operation;
     *  otherwise, <code>false</code>.
     */
    public boolean supportsAdminSetup(){
        
        return false;
    }
    
    /**
     * UNSUPPORTED OPERATION. Executes the reset operation of the database source.
     *
     * @throws ServiceConfigurationException  A <code>ServiceConfigurationException</code> is
     *  always thrown, as the operation is unsupported.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown if
     *  the reset operation fails.
     */
    public void runReset()
        throws ServiceConfigurationException, DatabaseSQLException {
        
        throw new ServiceConfigurationException( "Unsupported Capability." );
    }
    
    /**
     * This operation indicates whether or not this module supports the administrator only
     * reset operation. This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports an reset operation;
     *  otherwise, <code>false</code>.
     */
    public boolean supportsAdminReset(){
        
        return false;
    }
    
    /**
     * UNSUPPORTED OPERATION. Executes the removal of the database source.
     *
     * @throws ServiceConfigurationException  A <code>ServiceConfigurationException</code> is
     *  always thrown, as the operation is unsupported.
     * @throws DatabaseSQLException  A <code>DatabaseSQLException</code> is thrown if
     *  the removal operation fails.
     */
    public void runRemove()
        throws ServiceConfigurationException, DatabaseSQLException {
        
        throw new ServiceConfigurationException( "Unsupported Capability." );
    }
    
    /**
     * This operation indicates whether or not this module supports the administrator only
     * removal operation. This method always returns <code>false</code>.
     *
     * @return <code>true</code> if the module supports an removal operation;
     *  otherwise, <code>false</code>.
     */
    public boolean supportsAdminRemove(){
        
        return false;
    }
    
    /**
     * Gets a short description of the event source's implementation.
     *
     * @return A <code>String</code> object.
     */
    public String getDescription(){
        
        return DESCRIPTION;
    }
    
    /**
     * Gets a string that defines the vendor or implementation version of the
     * event source.
     *
     * @return A <code>String</code> object.
     */
    public String getVendorString(){
        
        return VENDOR_STRING;
    }
}
