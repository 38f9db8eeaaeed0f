/*
 * Implements the IDatabaseEventSource contract for change capture from a single table. init stores
 * the configuration object and connection, then runs three private preparation steps in a fixed
 * order. Every row-set and key query returns null, and acknowledge returns without doing anything.
 * Of the capability queries, only supportsSessionInitQuery answers true. Nothing in the class
 * assigns the multi-row flags, so their getters report the false defaults, and the two multi-row
 * setters leave them unchanged.
 */
package com.alvitra.service.dbms.evSource.mod;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

/**
 * <code>TableEventSource</code> is an <code>IDatabaseEventSource</code> module
 * intended to capture changes from a specific table.
 */
public class TableEventSource
                implements IDatabaseEventSource {

        private static final String QUEUE_TABLE_PREFIX = "SYS$EVENT_SOURCE_";
        private static final String SOURCE_TABLE_TRIGGER_PREFIX = "SYS$TRIGGER_";

        /**
         * The capability flags and the in-use flags are kept apart, so a mode could only be turned
         * on where the matching capability is set. With every flag left at false, both
         * supportsMultiRowResultStreaming and isMultiRowResultStreaming answer false.
         */
        protected transient boolean multiRowResultCapable = false;
        protected transient boolean useMultiRowAck = false;
        protected transient boolean multiRowStreamCapable = false;
        protected transient boolean useMultiRowStream = false;

        /**
         * Only init fills sco and connection, and factory is never assigned here. All three stay
         * null until init runs, and queueTableName starts as an empty string.
         */
        protected transient ConfigurationObject sco = null;
        protected transient JDBCFactory factory = null;
        protected transient DatabaseConnection connection = null;
        protected transient String queueTableName = "";
        private String description = "The module allows users to capture changes from a specific Table.";
        private String vendorString = "SQL Table Change Capture v1.1";

        /**
         * The queryTimeout argument is accepted to match the interface, but the method stores no
         * timeout.
         */
        @Override
        public void init( DatabaseConnection conn, int queryTimeout, ConfigurationObject sco )
                throws DatabaseSQLException {

                // Both fields are stored before any preparation step runs, so the steps can read
                // the configuration and the connection.
                this.sco = sco;
                this.connection = conn;
                // The queue table step runs first, then the trigger step, then the prepare step. A
                // DatabaseSQLException from one step skips the steps after it and reaches the
                // caller, with the fields already set.
                this.createQueueTable();
                this.createSourceTableTrigger();
                this.executePrepareSQL();
        }

        private void createQueueTable() throws DatabaseSQLException {
        }

        private void createSourceTableTrigger() throws DatabaseSQLException {
        }

        private void executePrepareSQL() throws DatabaseSQLException {
        }

        /**
         * Always returns <code>null</code>.
         */
        public RowSet getNextRowSetId()
                        throws DatabaseSQLException {

                // A null result means no row set id is available, and callers get it on every
                // call.
                return null;
        }

        /**
         * @see IDatabaseEventSource#getNextRowSet(RowSet)
         */
        public RowSet getNextRowSet( RowSet rowSetIds )
                        throws DatabaseSQLException {

                // rowSetIds is ignored, so any input, including null, yields null.
                // SQLEventStreamSource uses the same null to signal an empty result.
                return null;
        }

        /**
         * @see IDatabaseEventSource#acknowledge(RowSet)
         */
        public void acknowledge( RowSet result )
                        throws DatabaseSQLException {
        }

        /**
         * @see IDatabaseEventSource#supportsAcknowledgeQuery()
         */
        public boolean supportsAcknowledgeQuery() {

                // acknowledge accepts any RowSet and returns without executing anything, which
                // matches this false answer.
                return false;
        }

        /**
         * Always returns <code>false</code>.
         */
        public boolean supportsGetNextId() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#supportsGetNextRowSetQuery()
         */
        @Override
        public boolean supportsGetNextRowSetQuery() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#supportsSessionInitQuery()
         */
        public boolean supportsSessionInitQuery() {

                // This is the only capability query in the class that answers true.
                return true;
        }

        /**
         * @see IDatabaseEventSource#supportsStartupQuery()
         */
        public boolean supportsStartupQuery() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#supportsShutdownQuery()
         */
        public boolean supportsShutdownQuery() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#supportsMutiRowResult()
         */
        public boolean supportsMutiRowResult() {

                return false;
        }

        /**
         * The group argument is discarded, so isMutiRowAcknowledge keeps returning false.
         */
        public void setMultiRowAcknowledge( boolean group ) {
        }

        /**
         * @see IDatabaseEventSource#supportsMutiRowAcknowledge()
         */
        public boolean supportsMutiRowAcknowledge() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#getNextKey()
         */
        public RowSet getNextKey()
                        throws DatabaseSQLException,
                                ServiceConfigurationException {

                // Returns null, the same value SQLEventStreamSource returns when no key query is
                // configured. It is declared with ServiceConfigurationException but throws
                // nothing.
                return null;
        }

        public boolean supportsGetNextKeyQuery() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#runSetup()
         */
        public void runSetup()
                        throws ServiceConfigurationException,
                                DatabaseSQLException {
        }

        /**
         * @see IDatabaseEventSource#supportsAdminSetup()
         */
        public boolean supportsAdminSetup() {

                // runSetup, runReset and runRemove return normally here, unlike
                // SQLEventStreamSource, which throws for each of them. Their matching supports
                // answers are false.
                return false;
        }

        /**
         * @see IDatabaseEventSource#runReset()
         */
        public void runReset()
                        throws ServiceConfigurationException,
                                DatabaseSQLException {
        }

        /**
         * @see IDatabaseEventSource#supportsAdminReset()
         */
        public boolean supportsAdminReset() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#runRemove()
         */
        public void runRemove()
                        throws ServiceConfigurationException,
                                DatabaseSQLException {
        }

        /**
         * @see IDatabaseEventSource#supportsAdminRemove()
         */
        public boolean supportsAdminRemove() {

                return false;
        }

        /**
         * @see IDatabaseEventSource#execShutDownScript()
         */
        public void execShutDownScript()
                        throws DatabaseSQLException,
                                ServiceConfigurationException {
        }

        /**
         * @see IDatabaseEventSource#execStartUpScript()
         */
        public void execStartUpScript()
                        throws DatabaseSQLException,
                                ServiceConfigurationException {
        }

        /**
         * @see IDatabaseEventSource#getDescription()
         */
        public String getDescription() {

                // The description and vendor string are fixed instance strings that no method
                // changes.
                return this.description;
        }

        /**
         * @see IDatabaseEventSource#getVendorString()
         */
        public String getVendorString() {

                return this.vendorString;
        }

        /**
         * @see IDatabaseEventSource#supportsMultiRowResultStreaming()
         */
        public boolean supportsMultiRowResultStreaming() {

                // Reports the capability flag, which nothing in the class sets, so the answer is
                // false.
                return this.multiRowStreamCapable;
        }

        /**
         * @see IDatabaseEventSource#setMultiRowResultStreaming(boolean)
         */
        public void setMultiRowResultStreaming( boolean stream ) {
        }

        /**
         * @see IDatabaseEventSource#isMultiRowResultStreaming()
         */
        public boolean isMultiRowResultStreaming() {

                // Stays false because setMultiRowResultStreaming does not store its argument.
                return this.useMultiRowStream;
        }

        /**
         * @see IDatabaseEventSource#isMutiRowAcknowledge()
         */
        public boolean isMutiRowAcknowledge() {

                // Stays false because setMultiRowAcknowledge does not store its argument.
                return this.useMultiRowAck;
        }
}
