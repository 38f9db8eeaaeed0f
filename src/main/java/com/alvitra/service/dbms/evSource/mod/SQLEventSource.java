/*
 * Implements a database event source in which every step is a SQL query or batch loaded from
 * configuration objects during init. getNextKey runs a key query. getNextRowSet maps the supplied
 * key rows into the row retrieval query and runs it, and acknowledge maps a delivered result into
 * the acknowledge query and runs it, each on the shared connection with the shared timeout. All
 * failures pass through wrapException, which reports them on the connection before they are
 * thrown, and returned row sets are echoed to the debug log through an XML serializer.
 */
package com.alvitra.service.dbms.evSource.mod;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.excp.DatabaseSQLException;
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
 * Database event source driven by configured SQL queries.
 */
public class SQLEventSource implements IDatabaseEventSource
{

	/**
	 * Set by init before any loading, so wrapException can name and notify the connection even
	 * when configuration loading fails.
	 */
	private transient DatabaseConnection connection = null;

	/**
	 * Batches from the startup.sql and shutdown.sql properties; each stays null when its property
	 * fails to load, which turns the matching exec method into a no-op.
	 */
	private transient SQLQueryBatch startUpSQL = null;
	private transient SQLQueryBatch shutDownSQL = null;

	/**
	 * Query that returns the keys of the rows to be retrieved by {@link #getNextRowSetQuery}.
	 */
	private transient SQLQuery getKeyQuery = null;

	/**
	 * An SQL query run with the delivered results to acknowledge them.
	 */
	private transient SQLQuery acknowledgeQuery = null;

	/**
	 * A SELECT like statement that, based on a given key or set of keys, returns set of rows used to build a Row/RowSet.
	 */
	private transient SQLQuery getNextRowSetQuery = null;

	/**
	 * Passed unchanged to every SQLQueryFactory.execute call.
	 */
	private transient int queryTimeout = 0;

	/**
	 * Built from getNextRowSetQuery in init; its map output replaces that query when key rows are
	 * supplied to getNextRowSet.
	 */
	private transient SQLQueryMapper getNextQueryMapper = null;

	/**
	 * Built in the same init step that loads acknowledgeQuery, right after that query loads.
	 */
	private transient SQLQueryMapper acknowledgeQueryMapper = null;

	private transient boolean useMultiRowAck = false;

	private transient boolean useMultiRowStream = false;

	/**
	 * Created at the end of init and used only to render row sets for debug logging.
	 */
	protected XSerializer serializer = null;

	private String description = "The module allows for arbitrary SQL to act a database Event Source.";

	private String vendorString = "SQL Query Change Capture v2.1";

	public void acknowledge( RowSet result ) throws DatabaseSQLException
	{
		// When acknowledge.sql was not loaded in init, acknowledging does nothing and raises no
		// exception.
		if ( acknowledgeQuery == null ) return;

		try
		{
			Trace.logDebug( SQLEventSource.class, "Executing RowSet Acknowledge Query..." );
			// Falls back to the unmapped query when result is null or the mapper yields no
			// queries; when it yields several, only the first runs.
			SQLQuery temp = acknowledgeQuery;
			if ( result != null )
			{
				List<SQLQuery> results = acknowledgeQueryMapper.map( result );
				if ( results.size() > 0 )
				{
					temp = results.get( 0 );
				}
			}

			if ( Trace.isDebugEnabled( SQLEventSource.class ) )
			{
				Trace.logDebug( SQLEventSource.class, "Acknowledge Query: " + SQLQueryFactory.renderQuery( temp ) );
			}

			try
			{
				// The returned row sets are only logged; acknowledge returns nothing to its
				// caller.
				printRowSetsToDebug( SQLQueryFactory.execute( temp, queryTimeout, connection ), "Acknowledge Query" );
			}
			catch ( Exception exception )
			{
				Trace.logError( this, "Failed query: " + SQLQueryFactory.renderQuery( temp ) );
				throw wrapException( exception );
			}

			Trace.logDebug( SQLEventSource.class, "RowSet Acknowledge Query executed." );
		}
		catch ( SQLQueryValidationException | SQLQueryParseException e )
		{
			// Parse and validation errors raised outside the inner block, such as from mapping or
			// rendering, end up here and are wrapped the same way.
			throw wrapException( e );
		}
	}

	/**
	 * Returns the single row set produced by the retrieval query, or null when the key rows map to
	 * no query, the query returns no row set, or it returns more than one, which is logged as an
	 * error.
	 */
	public RowSet getNextRowSet( RowSet rowSetIds ) throws DatabaseSQLException
	{
		RowSet result = null;
		try
		{
			SQLQuery temp = getNextRowSetQuery;
			// A null rowSetIds runs the configured query as it is; otherwise the first query the
			// mapper builds from the keys runs instead.
			if ( rowSetIds != null )
			{
				List<SQLQuery> results = getNextQueryMapper.map( rowSetIds );
				if ( results.size() == 0 ) return null;

				temp = results.get( 0 );
			}

			if ( Trace.isDebugEnabled( SQLEventSource.class ) )
			{
				Trace.logDebug( SQLEventSource.class, "RowSet Retrieval Query: " + SQLQueryFactory.renderQuery( temp ) );
			}

			try
			{
				List<RowSet> rowSets = SQLQueryFactory.execute( temp, queryTimeout, connection );
				printRowSetsToDebug( rowSets, "RowSet Retrieval Query" );

				if ( rowSets.size() > 1 )
				{
					Trace.logError( this, "Multiple row sets detected during [Row Set retrieval] operation." );
				}
				else if ( rowSets.size() == 1 )
				{
					result = rowSets.get( 0 );
				}
			}
			catch ( Exception exception )
			{
				Trace.logError( this, "Failed query: " + SQLQueryFactory.renderQuery( temp ) );
				throw wrapException( exception );
			}
		}
		catch ( SQLQueryValidationException | SQLQueryParseException e )
		{
			throw wrapException( e );
		}
		return result;
	}

	/**
	 * Runs next.key.sql with no parameters and returns its single row set, or null when that query
	 * is not loaded or returns zero or several row sets.
	 */
	public RowSet getNextKey() throws DatabaseSQLException
	{
		if ( getKeyQuery == null ) return null;

		RowSet result = null;
		try
		{
			Trace.logDebug( SQLEventSource.class, "Executing Key Retrieval Query..." );
			if ( Trace.isDebugEnabled( SQLEventSource.class ) )
			{
				Trace.logDebug( SQLEventSource.class, "Key Retrieval Query: " + SQLQueryFactory.renderQuery( getKeyQuery ) );
			}

			try
			{
				List<RowSet> rowSets = SQLQueryFactory.execute( getKeyQuery, queryTimeout, connection );
				printRowSetsToDebug( rowSets, "Key Retrieval Query" );

				if ( rowSets.size() > 1 )
				{
					Trace.logError( SQLEventSource.class, "Multiple row sets detected during [Key retrieval] operation." );
				}
				else if ( rowSets.size() == 1 )
				{
					result = rowSets.get( 0 );
				}
			}
			catch ( Exception exception )
			{
				Trace.logError( this, "Failed query: " + SQLQueryFactory.renderQuery( getKeyQuery ) );
				throw wrapException( exception );
			}

			Trace.logDebug( SQLEventSource.class, "Key Retrieval Query executed." );
		}
		catch ( SQLQueryParseException | SQLQueryValidationException e )
		{
			throw wrapException( e );
		}
		return result;
	}

	/**
	 * Numbers each row set from 1 in the log; a serialization failure is logged and skipped, so
	 * debug output never changes the outcome of a query.
	 */
	private void printRowSetsToDebug( List<RowSet> rowSets, String message )
	{
		if ( Trace.isDebugEnabled( SQLEventSource.class ) )
		{
			int i = 0;
			for ( RowSet rowSet : rowSets )
			{
				try
				{
					Trace.logDebug( SQLEventSource.class, message + " execution result (" + ( ++i ) + "): \n"
							+ serializer.serialize( rowSet ) );
				}
				catch ( Exception ex )
				{
					Trace.logException( SQLEventSource.class, ex, true );
				}
			}
		}
	}

	/**
	 * Every failure, including the exception built by wrapException, is caught by the outer block,
	 * logged and rethrown as the DatabaseSQLException that wrapException has already raised on the
	 * connection.
	 */
	public void execStartUpScript() throws DatabaseSQLException, ServiceConfigurationException
	{
		try
		{
			// Returning inside the outer try skips the logging; the batch is null when init could
			// not load startup.sql.
			if ( startUpSQL == null ) return;

			try
			{
				Statement stat = connection.createStatement();

				try
				{
					// The batch runs through SQLQueryFactory on the connection itself, with the
					// same timeout as single queries.
					SQLQueryFactory.execute( startUpSQL, queryTimeout, connection );
				}
				finally
				{
					stat.close();
				}
			}
			catch ( Exception error )
			{
				throw wrapException( error );
			}
		}
		catch ( Exception error )
		{
			Trace.logException( SQLEventSource.class, error, true );
			throw error;
		}
	}

	/**
	 * Same handling as execStartUpScript: errors are raised on the connection, then logged and
	 * rethrown.
	 */
	public void execShutDownScript() throws DatabaseSQLException, ServiceConfigurationException
	{
		try
		{
			// Null when shutdown.sql was not loaded, which makes shutdown a silent no-op.
			if ( shutDownSQL == null ) return;

			try
			{
				Statement stat = connection.createStatement();

				try
				{
					SQLQueryFactory.execute( shutDownSQL, queryTimeout, connection );
				}
				finally
				{
					stat.close();
				}
			}
			catch ( Exception error )
			{
				throw wrapException( error );
			}
		}
		catch ( Exception error )
		{
			Trace.logException( SQLEventSource.class, error, true );
			throw error;
		}
	}

	/**
	 * Loads each query from its configuration property through SemanticObjectReferenceStore, each
	 * load in its own transaction. startup.sql, shutdown.sql, next.key.sql and acknowledge.sql are
	 * optional: a failure is logged and the field keeps its previous value. next.rowset.sql is
	 * required; if it fails, the remaining steps are skipped and the error is wrapped, raised on
	 * the connection and thrown.
	 */
	public void init( DatabaseConnection connection, int queryTimeout, ConfigurationObject sco ) throws DatabaseSQLException
	{
		RuntimeContext runtimeCtx = RuntimeContext.getInstance();
		this.connection = connection;
		this.queryTimeout = queryTimeout;

		try
		{
			try
			{
				ObjectPropertyValue startupSQL = ( ObjectPropertyValue ) sco.getServiceConfigurationProperties().getProperty( "startup.sql" )
						.getValue();

				SemanticObjectReferenceStore.beginXact( runtimeCtx );
				startUpSQL = ( SQLQueryBatch ) SemanticObjectReferenceStore.loadObject( startupSQL );
				SemanticObjectReferenceStore.commitXact();
			}
			catch ( Exception error )
			{
				Trace.logError( this, error.getMessage() );
			}

			try
			{
				ObjectPropertyValue shutdownSQL = ( ObjectPropertyValue ) sco.getServiceConfigurationProperties().getProperty( "shutdown.sql" )
						.getValue();

				SemanticObjectReferenceStore.beginXact( runtimeCtx );
				shutDownSQL = ( SQLQueryBatch ) SemanticObjectReferenceStore.loadObject( shutdownSQL );
				SemanticObjectReferenceStore.commitXact();
			}
			catch ( Exception error )
			{
				Trace.logError( this, error.getMessage() );
			}

			try
			{
				ObjectPropertyValue getNextKeySQL = ( ObjectPropertyValue ) sco.getServiceConfigurationProperties().getProperty( "next.key.sql" )
						.getValue();

				SemanticObjectReferenceStore.beginXact( runtimeCtx );
				getKeyQuery = ( SQLQuery ) SemanticObjectReferenceStore.loadObject( getNextKeySQL );
				SemanticObjectReferenceStore.commitXact();
			}
			catch ( Exception error )
			{
				Trace.logError( this, error.getMessage() );
			}

			ObjectPropertyValue getNextSQL = ( ObjectPropertyValue ) sco.getServiceConfigurationProperties().getProperty( "next.rowset.sql" )
					.getValue();

			SemanticObjectReferenceStore.beginXact( runtimeCtx );
			getNextRowSetQuery = ( SQLQuery ) SemanticObjectReferenceStore.loadObject( getNextSQL );
			SemanticObjectReferenceStore.commitXact();

			// The mapper is created only after the required query loads, so getNextRowSet can rely
			// on it once init succeeds.
			getNextQueryMapper = new SQLQueryMapper( getNextRowSetQuery, 1 );

			try
			{
				ObjectPropertyValue acknowledgeSQL = ( ObjectPropertyValue ) sco.getServiceConfigurationProperties().getProperty( "acknowledge.sql" )
						.getValue();

				SemanticObjectReferenceStore.beginXact( runtimeCtx );
				acknowledgeQuery = ( SQLQuery ) SemanticObjectReferenceStore.loadObject( acknowledgeSQL );
				SemanticObjectReferenceStore.commitXact();
				acknowledgeQueryMapper = new SQLQueryMapper( acknowledgeQuery, 1 );
			}
			catch ( Exception error )
			{
				Trace.logError( this, error.getMessage() );
			}

			// A failure to create the serializer also goes to the outer catch and fails init.
			serializer = RuntimeContext.getInstance().getXSerializerFactory().createSerializer( "SQLEventSourceSerializer" );
		}
		catch ( Exception error )
		{
			throw wrapException( error );
		}
	}

	/**
	 * Converts any failure into a DatabaseSQLException: one passed in is reused, a plain
	 * SQLException is wrapped, and anything else gets error code 1024 with its message and cause.
	 * The result is tagged with the connection name and raised on the connection before it is
	 * returned, so callers only need to throw it.
	 */
	private DatabaseSQLException wrapException( Throwable error )
	{
		DatabaseSQLException databaseSQLException = null;
		if ( error instanceof DatabaseSQLException )
		{
			databaseSQLException = ( DatabaseSQLException ) error;
		}
		else if ( error instanceof SQLException )
		{
			databaseSQLException = new DatabaseSQLException( ( SQLException ) error );
		}
		else
		{
			databaseSQLException = new DatabaseSQLException( 1024, error.getMessage(), error );
		}

		databaseSQLException.setConnectionName( connection.getName() );
		connection.raiseException( databaseSQLException );

		return databaseSQLException;
	}

	/**
	 * The capability flags are constants and do not depend on which queries init loaded.
	 */
	public boolean supportsAcknowledgeQuery()
	{
		return true;
	}

	public boolean supportsGetNextKeyQuery()
	{
		return false;
	}

	public boolean supportsGetNextRowSetQuery()
	{
		return true;
	}

	public boolean supportsSessionInitQuery()
	{
		return true;
	}

	public boolean supportsStartupQuery()
	{
		return false;
	}

	public boolean supportsShutdownQuery()
	{
		return false;
	}

	public boolean supportsMutiRowResult()
	{
		return false;
	}

	public boolean supportsMultiRowResultStreaming()
	{
		return false;
	}

	public void setMultiRowResultStreaming( boolean stream )
	{

	}

	public boolean isMultiRowResultStreaming()
	{
		return useMultiRowStream;
	}

	public boolean supportsMutiRowAcknowledge()
	{
		return false;
	}

	public void setMultiRowAcknowledge( boolean group )
	{

	}

	public boolean isMutiRowAcknowledge()
	{
		return useMultiRowAck;
	}

	/**
	 * Admin setup, reset and remove are not offered, matching the false supportsAdmin flags; each
	 * call throws ServiceConfigurationException.
	 */
	public void runSetup() throws ServiceConfigurationException, DatabaseSQLException
	{
		throw new ServiceConfigurationException( "Unsupported Capability." );
	}

	public boolean supportsAdminSetup()
	{
		return false;
	}

	public void runReset() throws ServiceConfigurationException, DatabaseSQLException
	{
		throw new ServiceConfigurationException( "Unsupported Capability." );
	}

	public boolean supportsAdminReset()
	{
		return false;
	}

	public void runRemove() throws ServiceConfigurationException, DatabaseSQLException
	{
		throw new ServiceConfigurationException( "Unsupported Capability." );
	}

	public boolean supportsAdminRemove()
	{
		return false;
	}

	public String getDescription()
	{
		return description;
	}

	public String getVendorString()
	{
		return vendorString;
	}
}
