/*
 * Defines the contract for a pluggable database event source. It is bound once to a connection, a
 * query timeout and a configuration object. It is then polled for the keys of pending changes,
 * asked for the rows behind those keys, and told which results were delivered so it can
 * acknowledge them. Startup and shutdown scripts bracket that cycle, and the supports and is
 * methods tell a caller which optional queries, multi-row modes and admin actions an
 * implementation offers.
 */
package com.alvitra.service.dbms.evSource.mod;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

public interface IDatabaseEventSource
{

	public abstract String getDescription();

	public abstract String getVendorString();

	/**
	 * Receives the connection and timeout that the other query methods run against; in
	 * SQLEventSource it must be called first, since every query and every error report uses the
	 * stored connection.
	 */
	public abstract void init( DatabaseConnection connection, int queryTimeout,
			ConfigurationObject sco ) throws DatabaseSQLException, ServiceConfigurationException;

	public abstract void execStartUpScript() throws DatabaseSQLException, ServiceConfigurationException;

	public abstract void execShutDownScript() throws DatabaseSQLException, ServiceConfigurationException;

	public abstract RowSet getNextKey() throws DatabaseSQLException, ServiceConfigurationException;

	public abstract RowSet getNextRowSet( RowSet rowSetIds ) throws DatabaseSQLException, ServiceConfigurationException;

	public abstract void acknowledge( RowSet result ) throws DatabaseSQLException, ServiceConfigurationException;

	public abstract boolean supportsSessionInitQuery();

	public abstract boolean supportsGetNextKeyQuery();

	public abstract boolean supportsGetNextRowSetQuery();

	public abstract boolean supportsAcknowledgeQuery();

	public abstract boolean supportsStartupQuery();

	public abstract boolean supportsShutdownQuery();

	public abstract boolean supportsMutiRowResult();

	public abstract boolean supportsMultiRowResultStreaming();

	public abstract void setMultiRowResultStreaming( boolean stream );

	public abstract boolean isMultiRowResultStreaming();

	public abstract boolean isMutiRowAcknowledge();

	public abstract void setMultiRowAcknowledge( boolean group );

	public abstract boolean supportsMutiRowAcknowledge();

	public abstract void runSetup() throws ServiceConfigurationException, DatabaseSQLException;

	public abstract boolean supportsAdminSetup();

	public abstract void runReset() throws ServiceConfigurationException, DatabaseSQLException;

	public abstract boolean supportsAdminReset();

	public abstract void runRemove() throws ServiceConfigurationException, DatabaseSQLException;

	public abstract boolean supportsAdminRemove();

}
