/*
 * Polls a database through a pluggable source strategy and publishes each non-empty rowset it
 * returns as a data event. doInit reads the JDBC factory, the polling intervals, the event id and
 * the transaction mode, creates the connection (with a single-connection observer in one
 * configuration), and builds the strategy. start connects, and each call to
 * doRepeatableServiceLogic runs one iteration: ensure the connection and session are ready, wait
 * out the active or passive interval, fetch a key, then a rowset, raise the event, acknowledge it
 * and commit when transacted. The dirtySession flag is shared by the polling loop and the
 * connection state callback, so any disconnect makes the start-up script run again before polling
 * resumes. stop runs the shutdown script and disconnects.
 */
package com.alvitra.service.dbms.evSource;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.dfo.Observer;
import com.alvitra.runtime.mf.admin.dfo.SingleConnectionObserver;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.dbms.evSource.mod.IDatabaseEventSource;
import com.alvitra.service.dbms.evSource.mod.SQLEventSource;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.ExceptionEventListener;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.jdbc.StateNotificationEventListener;

import java.sql.SQLException;

/**
 * DatabaseEventSource class ...
 * <p>
 * The DatabaseEventSource service is essentially a polling structure
 * iterating on configurable time intervals and passing next key and
 * next rowset SQL statements to database for execution.
 * </p>
 */
public class DatabaseEventSource extends AbstractDaemonService implements StateNotificationEventListener, ExceptionEventListener {

    /**
     * Taken from the context in doInit. It is used once there to check that event.id yields a
     * DataEvent, and again on every published rowset to create the outgoing event.
     */
    private EventDatagramFactory datagramFactory = null;
    /**
     * Built reflectively from the source.strategy.class property. It supplies the start-up, next
     * key, next rowset, acknowledge and shutdown steps that this class sequences.
     */
    IDatabaseEventSource sourceStrategy = null;
    private String eventId = null;
    /**
     * When true, the service commits and rolls back around each iteration itself, and turns off
     * auto-commit once the start-up script succeeds.
     */
    private boolean transacted = false;

    private JDBCFactory jdbcFactory = null;
    private DatabaseConnection connection = null;
    /**
     * Starts true so that the first iteration runs the start-up script. It is volatile because the
     * connection state callback writes it as well as the polling loop.
     */
    private volatile boolean dirtySession = true;
    /**
     * The 500 ms default is replaced by the required polling.interval property in doInit.
     */
    private long pollingInterval = 500; // Millisecond polling for the source a database table
    /**
     * Used for the wait after an iteration that published nothing. doInit requires it to be no
     * smaller than pollingInterval, and it also caps the reconnect wait.
     */
    private long passivePollingInterval = pollingInterval; // Initial passive polling will do active polling.
    /**
     * Created only when the factory is reliable and the passive interval does not exceed the
     * connection check interval. Otherwise it stays null, and pingConnection and the reconnect
     * loop skip it.
     */
    private Observer connectionObserver;
    /**
     * Zero means no poll has happened yet, so the first sleepPollingInterval call does not wait.
     */
    private long lastPollingTime = 0;
    /**
     * Set only after a rowset has been published, so the next wait uses the shorter active
     * interval.
     */
    private boolean inActivePolling = false;



    /**
     * Connects before handing over to the base start. On failure an exception event is raised. A
     * reliable factory lets startup continue and leaves reconnection to establishConnection;
     * otherwise the RuntimeException skips super.start().
     */
    @Override
    public void start() throws ServiceFrameworkException {
        try {
            connection.connect();
        } catch (DatabaseSQLException error) {
            error.setComponentName(ctx.getType() + "." + ctx.getName());
            error.setConnectionName(connection.getName());
            error.setSeverity(Severity.SEVERE);
            this.raiseException(error);
            if (!jdbcFactory.isReliableConnection())
                throw new RuntimeException(error);
        }

        super.start();
    }

    /**
     * Stops the base service first, then runs the shutdown script and a commit, then disconnects.
     * Failures in either step are only logged, so a failed shutdown script does not prevent the
     * disconnect.
     */
    @Override
    public void stop() throws ServiceFrameworkException {
        super.stop();

        // Null when doInit failed before initSourceStrategy ran.
        if (sourceStrategy != null) {
            try {
                sourceStrategy.execShutDownScript();
                if (this.transacted) {
                    this.connection.commit();
                }
            } catch (Exception exception) {
                ctx.logError("Shutdown script execution failed. Cause: " + exception.getMessage());
            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (DatabaseSQLException error) {
                ctx.logError("Disconnect failed.");
                this.printSQLException(error, false, false);
            }
        }
    }

    /**
     * Dispatch failures are logged and rethrown as a RuntimeException. The generic catch in
     * doRepeatableServiceLogic then rolls back and raises an exception event, so the acknowledge
     * step is skipped for that rowset.
     */
    private void raiseEvent(DataEvent event) {
        try {
            ctx.raiseEvent(event, 0);
            ctx.logDebug("Actionable event [" + event.getEventId() + "] event has been raised.");
        } catch (Exception ex) {
            reportAndRethrowError(ex);
        }

    }

    /**
     * Failures while dispatching the exception event are only logged, so reporting one error never
     * throws a second one into the caller's error handling.
     */
    private void raiseException(ExceptionEventDatagram error) {
        try {
            ctx.raiseException(error);
        } catch (Exception ex) {
            ctx.logError("Event dispatch exception: " + ex.getMessage() + " for SQL Error: " + error.getErrorMessage());
        }

    }

    /**
     * The order matters: the factory must exist before the connection, and the connection before
     * the strategy, which receives it. Any failure after the datagram factory lookup is logged and
     * rethrown as a RuntimeException.
     */
    @Override
    public void doInit() {
        try {
            this.datagramFactory = context.getEventDatagramFactory();
        } catch (RuntimeException error) {
            ctx.logError("Service instantiation error: " + error.getMessage());
        }
        try {
            super.doInit();
            this.initializeJDBCFactory();

            // Populate service properties
            this.pollingInterval = ctx.lookupNumericProperty("polling.interval");
            ctx.logInfo("Source table polling interval " + this.pollingInterval + "ms.");
            // Optional; when absent, the passive interval equals the active one, so idle polling
            // runs at the same rate.
            if (ctx.existsProperty("passive.polling.interval")) // Optinal property
            {
                this.passivePollingInterval = ctx.lookupNumericProperty("passive.polling.interval");
                ctx.logInfo("Source table passive polling interval " + this.passivePollingInterval + "ms.");
            } else {
                this.passivePollingInterval = this.pollingInterval;
            }
            // For example, polling 1000 and passive 500 is rejected, while equal values pass.
            if (passivePollingInterval < this.pollingInterval) {
                throw new Exception("Passive polling interval should be greater than polling interval.");
            }


            // Example: passive 10000 with a check interval of 30000 takes this branch. The
            // connection is created with the factory's reliable flag cleared, and the finally
            // block restores the flag even if creation throws. Checking is then done on demand
            // through a SingleConnectionObserver.
            if (jdbcFactory.isReliableConnection() && passivePollingInterval <= jdbcFactory.getConnectionCheckInterval()) {
                // We don't need connect checker during idle polling and it is upto SQL failure either to disconnect or to reconnect
                ctx.logInfo("Polling interval is less then connection check interval for reliable connection. Disabling observer thread.");
                jdbcFactory.setReliableConnection(false);
                try {
                    this.connection = jdbcFactory.createConnection();
                } finally {
                    jdbcFactory.setReliableConnection(true);
                }

                this.connectionObserver = new SingleConnectionObserver(
                        jdbcFactory,
                        this.connection);
            } else {
                // The connection is created with the factory settings unchanged, and no observer
                // is kept.
                this.connection = jdbcFactory.createConnection();
                if (jdbcFactory.isReliableConnection()) {
                    ctx.logInfo("Connection will be checked each " + jdbcFactory.getConnectionCheckInterval() + "ms.");
                }
            }
            ctx.logInfo("Reconnect interval(calculated) " + this.calculateReconnectInterval() + "ms.");
            ctx.logInfo("Reconnect retries " + jdbcFactory.getReconnectRetries());

            // Assign listeners to the connection object.
            this.connection.setStateNotificationEventListener(this);
            // State changes drive dirtySession and the suspect state through
            // onEvent(ConnectionStateChangeAdvisory). SQL exceptions reported by the connection
            // are printed at debug level.
            this.connection.setExceptionEventListener(this);
            if (ctx.getLogger() != null) {
                this.connection.setServiceLogger(ctx.getLogger());
            }

            // Initialize output eventId.
            this.eventId = ctx.lookupStringProperty("event.id");
            EventDatagram event = this.datagramFactory.createEvent(this.eventId);
            // Validating the prototype once here is what makes the DataEvent cast in
            // doRepeatableServiceLogic hold for every published rowset.
            if (event == null || !(event instanceof DataEvent)) {
                throw new RuntimeException("Unable to create event out of specified prototype '" + this.eventId + "'.");
            }
            ctx.logInfo("Database event source will produce events with '" + this.eventId + "' event ID.");

            // Set transaction processing mode
            this.transacted = ctx.lookupBooleanProperty("transacted.mode");
            ctx.logInfo("Database event source transacted mode is set to :" + this.transacted);

            // Get source strategy
            initSourceStrategy();
        } catch (Exception error) {
            // Both explicit configuration errors and runtime failures reach this point and abort
            // initialization.
            reportAndRethrowError(error);
        }
    }

    /**
     * Failures are logged and rethrown unchecked, so doInit's catch reports them a second time
     * before rethrowing.
     */
    private void initializeJDBCFactory() {
        try {
            this.jdbcFactory = ctx.lookupJdbcFactoryProperty("jdbc.factory");
        } catch (Exception error) {
            reportAndRethrowError(error);
        }
    }

    private void initSourceStrategy() throws ServiceConfigurationException {
        try {
            // Read from the raw service configuration rather than through ctx. A missing property
            // makes toString() throw, and the catch turns that into a
            // ServiceConfigurationException.
            String evtSourceStrategyClassName = this.sco.getServiceConfigurationProperties().getProperty(
                    "source.strategy.class").toString();

            // Loaded through the manifest class loader, so the class name may refer to a strategy
            // shipped in a package.
            this.sourceStrategy = (IDatabaseEventSource) ClassUtils.createFromClassName(this, evtSourceStrategyClassName,
                    ctx.getPackageManifestManager().getManifestClassLoader());

            // The strategy shares this service's connection and the factory's query timeout, which
            // is why this runs last in doInit.
            this.sourceStrategy.init(this.connection, this.jdbcFactory.getQueryTimeout(), this.sco);
            ctx.logInfo("Source strategy '" + evtSourceStrategyClassName + "' is used.");
        } catch (Exception error) {
            throw new ServiceConfigurationException(error);
        }
    }

    /**
     * Logs only the message and wraps the original as the cause, so callers unwind through an
     * unchecked exception.
     */
    private void reportAndRethrowError(Throwable error) {
        ctx.logError(error.getMessage());
        throw new RuntimeException(error);
    }

    /**
     * Any state other than CONNECTED marks the session dirty and sets the suspect state. CONNECTED
     * only clears the suspect state; dirtySession stays set until establishConnection has run the
     * start-up script.
     */
    public void onEvent(ConnectionStateChangeAdvisory e) {
        ctx.logInfo("Database connection state changed: " + e.getState().toString());

        if (e.getState() != ConnectionState.CONNECTED) {
            this.dirtySession = true;
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), "Database connection state changed to " + e.getState().toString());
        } else {
            ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
        }

        try {
            e.setComponentName(ctx.getType() + "." + ctx.getName());
            // The advisory is stamped with this component's name before it is forwarded. A
            // dispatch failure is printed and not rethrown.
            ctx.raiseAdvisory(e);
        } catch (Exception ex) {
            System.out.println("Event dispatch error in raiseAdvisory(): " + ex.getMessage() + " SQL Error: " + e.getMessage());
        }
    }

    public void onEvent(DatabaseSQLException e) {
        this.printSQLException(e, false, false);
    }

    /**
     * critical selects error-level logging, otherwise debug. linked marks entries that come from
     * the cause chain with "(next)".
     */
    private void printSQLException(DatabaseSQLException event, boolean linked, boolean critical) {
        if (critical) {
            ctx.logError(
                    "SQLException"
                            + (linked ? "(next): " : ": ")
                            + "Connection: "
                            + event.getConnectionName()
                            + "\nSeverity: "
                            + event.getSeverity()
                            + "\nError Code: "
                            + event.getErrorCodeAsString()
                            + "\nSQL State: "
                            + event.getSQLState()
                            + "\nMessage: "
                            + event.getMessage());
        } else {
            ctx.logDebug(
                    "SQLException"
                            + (linked ? "(next): " : ": ")
                            + "Connection: "
                            + event.getConnectionName()
                            + "\nSeverity: "
                            + event.getSeverity()
                            + "\nError Code: "
                            + event.getErrorCodeAsString()
                            + "\nSQL State: "
                            + event.getSQLState()
                            + "\nMessage: "
                            + event.getMessage());
        }

        // The recursive call walks the rest of the cause chain
        Throwable next;
        // Walks causes only while each one is a DatabaseSQLException. Example: A caused by B
        // caused by a plain SQLException prints A, then B tagged "(next)", and stops.
        if ((next = event.getCause()) != null) {
            if (next instanceof DatabaseSQLException)
                this.printSQLException((DatabaseSQLException) next, true, critical);
        }
    }

    /**
     * Spaces polls start to start, because lastPollingTime is stamped after the sleep. Example:
     * active interval 1000 and last poll 300 ms ago gives a 700 ms sleep; at 1200 ms ago there is
     * no sleep.
     */
    private void sleepPollingInterval() throws InterruptedException {
        if (this.lastPollingTime > 0) {
            long currentPollingInterval = this.inActivePolling ? this.pollingInterval : this.passivePollingInterval;
            long timediff = System.currentTimeMillis() - this.lastPollingTime;
            if (timediff < currentPollingInterval)
                Thread.sleep(currentPollingInterval - timediff);
        }
        this.lastPollingTime = System.currentTimeMillis();
    }

    /**
     * Runs one polling iteration. SQL failures are stamped, logged at error level with their cause
     * chain and raised as exception events. Other failures are wrapped first. In transacted mode
     * either kind triggers a rollback.
     */
    protected void doRepeatableServiceLogic() {
        try {
            // Here we are going to collect next datasource's key to get next rowset matching this key.
            // Key represented as a rowset with any number of columns and any number of rows in it.
            // Once key is got we invoke rowset SQL statement with given key in input and getting a rowset with matching data.
            // This rowset then passed out of SEF with normal flow through output protocol.
            // After successful rowset publish we acknowledge it with ack script execution.
            this.establishConnection();

            // If the connection is closed
            if (this.connection.isClosed())
                return;

            // Runs after the connection check, so time spent reconnecting counts toward the
            // interval. An interrupt here deactivates the service through the catch below.
            this.sleepPollingInterval();
            // Cleared before any query, so an iteration that fails or returns no data leads to the
            // passive wait next time.
            this.inActivePolling = false;

            // A session whose start-up script failed is not polled; the next iteration sets it up again.
            if (this.dirtySession)
                return;

            if (this.transacted) {
                this.connection.commit(); // Assure connection is commited before execution of any statement.
            }

            RowSet key;
            try {
                // The error is rewrapped with the query stage in its message, and the original is
                // kept as the cause so printSQLException prints it as "(next)".
                key = this.sourceStrategy.getNextKey();
            } catch (DatabaseSQLException error) {
                Trace.logException(this, error, true);
                throw new DatabaseSQLException("[Key Retrieval Query] " + error.getErrorMessage(), error);
            }

            Trace.logDebug(this, "Executing RowSet Retrieval Query...");
            RowSet rowSet;
            // Retrieve rowset by the key
            try {
                rowSet = this.sourceStrategy.getNextRowSet(key);
            } catch (DatabaseSQLException error) {
                Trace.logException(this, error, true);
                throw new DatabaseSQLException("[RowSet Retrieval Query] " + error.getErrorMessage(), error);
            }
            Trace.logDebug(this, "RowSet Retrieval Query executed.");

            // A null rowset is treated like one with zero rows. The transaction is rolled back,
            // and with inActivePolling still false the next wait uses the passive interval.
            if (rowSet == null || rowSet.getRowCount() <= 0) {
                // Empty rowset
                Trace.logDebug(this, "An empty RowSet has been returned after RowSet Retrieval Query execution.");
                if (this.transacted) {
                    this.connection.rollback();
                }
                return;
            }
            // Example with the default properties: after publishing, the next wait is 1000 ms;
            // after an empty result it is 10000 ms.
            this.inActivePolling = true;

            ctx.logInfo("RowSet data retrieved, rows count: " + rowSet.getRowCount());
            // Row has been retrieved, event contructed and raised.
            DataEvent event = (DataEvent) this.datagramFactory.createEvent(this.eventId);
            event.setData(rowSet);
            this.raiseEvent(event);

            try {
                // Ack
                this.sourceStrategy.acknowledge(rowSet);
            } catch (DatabaseSQLException error) {
                Trace.logError(
                        this,
                        "RowSet Acknowledge Query failed. Suspending the service. Before resuming the service make sure that last processed message is akcnowledged and will not be read from the source database again.");
                this.ctx.suspend();
                throw new DatabaseSQLException(
                        "[RowSet Acknowledge Query] "
                                + error.getErrorMessage()
                                + " Service has been suspended. Before resuming the service make sure that last processed message is akcnowledged and will not be read from the source database again.",
                        error);
            }

            // In transacted mode this single commit covers the key, rowset and acknowledge
            // statements of the iteration.
            if (this.transacted) {
                this.connection.commit();
            }
        } catch (InterruptedException error) {
            // Clearing activated also stops the reconnect loop in establishConnection.
            this.activated = false;
        } catch (DatabaseSQLException error) {
            // A state check is forced before the rollback and the observer ping, so a lost
            // connection is detected and can mark the session dirty for the next iteration.
            this.connection.forceStateCheck();
            if (this.transacted) {
                this.doRollback();
            }
            this.pingConnection();

            error.setConnectionName(this.connection.getName());
            error.setComponentName(ctx.getType() + "." + ctx.getName());
            error.setSeverity(Severity.SEVERE);

            this.printSQLException(error, false, true);

            this.raiseException(error);
        } catch (Exception | Error error) {
            if (this.transacted) {
                this.doRollback();
            }
            this.pingConnection();

            DatabaseSQLException internalException = new DatabaseSQLException(
                    1024,
                    error.getMessage());
            internalException.setConnectionName(this.connection.getName());
            internalException.setComponentName(ctx.getType() + "." + ctx.getName());
            internalException.setSeverity(Severity.SEVERE);
            this.raiseException(internalException);
        }
    }


    /**
     * Does nothing when no observer was created in doInit.
     */
    private void pingConnection() {
        if (this.connectionObserver != null)
            this.connectionObserver.execute();
    }

    /**
     * Blocks while the connection is down and the service is active. The loop leaves when the
     * observer reports a connection or exhausted retries. A failed start-up script raises an
     * exception event and leaves dirtySession set, so the caller returns early and the next
     * iteration retries it.
     */
    private void establishConnection() {
        // make sure database connection is establish and session is
        // initialized

        if (this.dirtySession || this.connection.getState() != ConnectionState.CONNECTED) {
            ctx.logInfo("Waiting for database connection establishment...");
        }

        // Reconnect retries exceeded indicator, to quiet down console output. Specially usefull if only single connection is being used
        while (this.connection.getState() != ConnectionState.CONNECTED && this.activated) {
            // Set on every pass so that a reconnect that happens during the loop still gets the
            // start-up script.
            this.dirtySession = true;
            if (this.connectionObserver != null) {
                this.connectionObserver.execute();

                // After giving up, the method falls through and logs that the connection is still
                // not established. The caller then returns without polling.
                if (this.connectionObserver.isReconnectRetriesExceeded()) {
                    ctx.logInfo("Reconnect retries for connection '" + this.connectionObserver.getName() + "' exceeded.");
                    break;
                }

                if (this.connectionObserver.isConnected())
                    break;
            }

            try {
                // Without an observer, this sleep is the only thing the loop does until the
                // connection state changes by other means.
                Thread.sleep(this.calculateReconnectInterval());
            } catch (InterruptedException ex) {
                this.activated = false;
                break;
            }
        }

        if (this.dirtySession && this.connection.getState() == ConnectionState.CONNECTED) {
            try {
                this.sourceStrategy.execStartUpScript();
                if (this.transacted) {
                    // Auto-commit is turned off only after the start-up script has run, so in
                    // transacted mode the script's statements are not covered by the later commit
                    // and rollback calls.
                    this.connection.setAutoCommit(false);
                }
                this.dirtySession = false;
                ctx.logInfo("Database connection established.");
            } catch (SQLException error) {
                DatabaseSQLException ex = new DatabaseSQLException(error);
                ex.setComponentName(ctx.getType() + "." + ctx.getName());
                ex.setConnectionName(this.connection.getName());
                ex.setSeverity(Severity.SEVERE);
                this.raiseException(ex);
            } catch (DatabaseSQLException error) {
                error.setComponentName(ctx.getType() + "." + ctx.getName());
                error.setConnectionName(this.connection.getName());
                error.setSeverity(Severity.SEVERE);
                this.raiseException(error);
            } catch (ServiceConfigurationException error) {
                // A configuration problem from the strategy aborts the iteration instead of being
                // raised as an event.
                this.reportAndRethrowError(error);
            }
        } else if (this.connection.getState() != ConnectionState.CONNECTED) {
            ctx.logInfo("Database connection still not establishment.");
        }
    }

    /**
     * Falls back from the reconnect interval to the check interval, then to the passive and active
     * intervals, using the first positive value, and caps the result at the passive interval.
     * Example: reconnect 0, check 30000, passive 10000 gives 30000 capped to 10000; reconnect 2000
     * gives 2000.
     */
    private long calculateReconnectInterval() {
        long waitTime = this.jdbcFactory.getReconnectInterval();

        if (waitTime <= 0) {
            waitTime = this.jdbcFactory.getConnectionCheckInterval();
        }

        if (waitTime <= 0) {
            waitTime = this.passivePollingInterval;
        }

        if (waitTime <= 0) {
            waitTime = this.pollingInterval;
        }

        if (waitTime > this.passivePollingInterval) {
            waitTime = this.passivePollingInterval;
        }

        return waitTime;
    }

    /**
     * Rollback failures are logged and swallowed, so error handling in the polling loop continues
     * to the ping and the exception event.
     */
    private void doRollback() {
        try {
            Trace.logDebug(this, "Transaction ROLLBACK.");
            this.connection.rollback();
        } catch (Exception error) {
            ctx.logError("Unable to ROLLBACK transaction. " + error.getMessage());
        }
    }

    protected long getPassiveIterationInterval() {
        return this.passivePollingInterval;
    }

    /**
     * Each of these version accessors delegates to the package's Version class.
     */
    public String getVersion() {
        return Version.getVersionString();
    }

    public int getMinorBuild() {
        return Version.getBuild();
    }

    public int getMajorVersion() {
        return Version.getMajorVersion();
    }

    public int getMinorVersion() {
        return Version.getMinorVersion();
    }

    /**
     * Builds the service's default configuration, including the properties that doInit and
     * initSourceStrategy look up. The defaults are 1000 ms active polling, 10000 ms passive
     * polling, transacted mode and event id event.rowset.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
        RuntimeContext.getInstance();
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(
                RuntimeContext.getInstance(),
                "prototype",
                "DBEventSource",
                false);

        sco.setServiceClassName(DatabaseEventSource.class.getName());
        sco.setServiceDescription("Polls configured DBMS server and publishes retrieved data on specified EventId.");
        sco.setServiceDisplayName("Database Event Source");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // One reference context is shared by every SQL object property below.
        ReferenceContext ref = new ReferenceContext(new ReferenceContext(null, null), "/sql");
        ServiceConfigurationProperty prop;

        prop = sco.createProperty("next.key.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Next Key SQL Query");
        prop.setDescription("Specifies sql query object for next key retrieval.");
        prop.setValue(new ObjectPropertyValue("nextKeySql", "SQLQuery", ref));
        sco.addProperty(prop);

        prop = sco.createProperty("next.rowset.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Next RowSet SQL Query");
        prop.setDescription("Specifies sql query object for next rowset retrieval.");
        prop.setValue(new ObjectPropertyValue("nextRowSetSql", "SQLQuery", ref));
        sco.addProperty(prop);

        prop = sco.createProperty("acknowledge.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Acknowledge SQL Query");
        prop.setDescription("Specifies sql query object for retrived rowset acknowledgement.");
        prop.setValue(new ObjectPropertyValue("ackSql", "SQLQuery", ref));
        sco.addProperty(prop);

        prop = sco.createProperty("polling.interval", ServicePropertyType.NUMERIC, null);
        prop.setLabel("Active polling Interval");
        prop.setDescription("Specifies database active polling interval.");
        prop.setValue(Integer.valueOf(1000));
        sco.addProperty(prop);

        // The defaults satisfy doInit's rule that the passive interval is not smaller than the
        // active one (10000 >= 1000).
        prop = sco.createProperty("passive.polling.interval", ServicePropertyType.NUMERIC, null);
        prop.setLabel("Passive polling Interval");
        prop.setDescription("Specifies database passive polling interval.");
        prop.setValue(Integer.valueOf(10000));
        sco.addProperty(prop);

        prop = sco.createProperty("transacted.mode", ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Transacted SQL Mode");
        prop.setDescription("Specifies whether service handles transactions or it is JDBC connection responsibility.");
        prop.setValue(Boolean.valueOf(true));
        sco.addProperty(prop);

        prop = sco.createProperty("startup.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Init Session SQL");
        prop
                .setDescription("Specifies SQL query batch which should be executed upon DB connection establishment to set up session.");
        prop.setValue(new ObjectPropertyValue("initSql", "SQLQueryBatch", ref));
        sco.addProperty(prop);

        prop = sco.createProperty("shutdown.sql", ServicePropertyType.OBJECT, null);
        prop.setLabel("Shutdown SQL");
        prop.setDescription("Specifies SQL query batch which should be executed before DB connection close.");
        prop.setValue(new ObjectPropertyValue("shutdownSql", "SQLQueryBatch", ref));
        sco.addProperty(prop);

        prop = sco.createProperty("jdbc.factory", ServicePropertyType.JDBC_FACTORY, null);
        prop.setLabel("JDBC Connection Factory");
        prop.setDescription("Specifies JDBC connection factory for DB connection establishment.");
        prop.setValue(new JDBCFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty("event.id", ServicePropertyType.STRING, null);
        prop.setLabel("Publish Event Id");
        prop.setDescription("Specifies EventId of event which is used to publish retrived rowsets.");
        prop.setValue("event.rowset");
        sco.addProperty(prop);

        prop = sco.createProperty("exception.on.empty", ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Exception On Empty RowSet");
        prop.setDescription("Specifies whether exception should be raised in case of empty rowset retrieval.");
        prop.setValue(Boolean.valueOf(false));
        sco.addProperty(prop);

        // initSourceStrategy instantiates whatever class name is stored here; this default names
        // SQLEventSource.
        prop = sco.createProperty("source.strategy.class", ServicePropertyType.STRING, null);
        prop.setLabel("Source Strategy Classname");
        prop.setDescription("Specifies class name of the source strategy implementation.");
        prop.setValue(SQLEventSource.class.getName());
        sco.addProperty(prop);

        // Registers a RowSet data event prototype under the default event.id, so that the
        // DataEvent check in doInit passes with the defaults.
        com.alvitra.sdo.utils.SDOUtils.addDataEventPrototype("event.rowset", "RowSet");
        sco.addActionableEvent("event.rowset");
        sco.addException("exception.dbms.SQLStatement");

        return sco;
    }
}
