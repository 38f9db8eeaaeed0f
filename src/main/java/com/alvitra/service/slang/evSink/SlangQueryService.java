package com.alvitra.service.slang.evSink;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.eim.EventIdentity;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.slang.evSink.sco.SCOProperties;
import com.alvitra.slex.slang.SLSession;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Sends slang operations through its own fabric connection and returns the result of the last
 * operation as a RowSet.
 */
public class SlangQueryService
        extends AbstractService
{

    protected SLSession slangSession = null;
    protected FabricConnection connection = null;
    protected EventDatagramFactory datagramFactory = null;
    protected EventIdentity eim = new EventIdentity();
    /**
     * Per-operation timeout passed to slangRequest. It is read from the timeout property in
     * doInit, and generateSco sets its default to 0.
     */
    protected long timeout = 0;

    public RowSet executeStaticScript(ImmutableEventDatagram event)
            throws ServiceFrameworkException, ServiceConfigurationException
    {
        // executes the static operations configured in the service properties
        List<String> operations = new ArrayList<String>();
        // The literal "operations" key equals SCOProperties.OPERATIONS. Each list item is turned
        // into its string form and run in list order.
        List<ServiceConfigurationProperty> ops = ctx.lookupListProperty("operations");
        for (ServiceConfigurationProperty op : ops)
        {
            operations.add(op.getValue().toString());
        }
        return executeScript(operations);
    }

    /**
     * Receives a non-configurable slang script.
     * Tokenizes script and executes operations one by one. The response is
     * returned in the form of a RowSet.
     * 
     * @param script
     *            the slang script to be executed
     * @throws ServiceFrameworkException 
     *             if there was an error in script execution
     * @return a RowSet containing results of script execution
     */
    public RowSet executeScript(String script)
            throws ServiceFrameworkException, ServiceConfigurationException
    {
        List<String> operations = new ArrayList<String>();
        // Operations are separated by semicolons, since an operation can itself
        // have spaces.
        StringTokenizer tokenizer = new StringTokenizer(script, ";");
        // An empty or all-whitespace script yields no operations, and then the returned RowSet is
        // null. For example, "use TSPACE.TEST; create table T (id int)" yields the two operations
        // "use TSPACE.TEST" and "create table T (id int)".
        while (tokenizer.hasMoreTokens())
        {
            String operation = tokenizer.nextToken().trim();
            if (operation.length() > 0)
                operations.add(operation);
        }
        return executeScript(operations);
    }

    /**
     * Executes each of the script statements by sending them to the fabric.
     * 
     * @param ops the list of operations to be executed
     * @throws ServiceFrameworkException if there any issue executing operations
     * @return the RowSet containing results of script execution
     */
    protected RowSet executeScript(List<String> ops)
            throws ServiceFrameworkException
    {
        // Each operation replaces rowSet, so only the result of the last operation is returned. An
        // empty list returns null.
        RowSet rowSet = null;

        try
        {
            for (String operation : ops)
            {
                Trace.logDebug(this, "Executing '" + operation + "' slang operation...");
                // A thrown exception ends the loop and skips the later operations. A non-OK
                // response does not end it.
                SLResponse slResponse = slangSession.slangRequest(operation, timeout);
                Trace.logDebug(this, "Operation executed " + (slResponse.isOK() ? "sucessfully." : "with failure."));
                // If operation returns row set
                if (slResponse.getRowSet() != null)
                {
                    rowSet = slResponse.getRowSet();
                } else
                {
                    // A response without a row set is wrapped in a one-column STRING "Response"
                    // set. It holds the text row if there is one, then the exception message,
                    // "OK" or "FAILED".
                    RowMetaData meta = new RowMetaData();
                    meta.addColumn("Response", SQLType.STRING);
                    rowSet = new RowSet(meta);

                    if (slResponse.getText() != null)
                    {
                        rowSet.addToRowSet(new Object[] { slResponse.getText() });
                    }

                    if (slResponse.getException() != null)
                    {
                        rowSet.addToRowSet(new Object[] { slResponse.getException().getMessage() });
                    } else if (slResponse.isOK())
                    {
                        rowSet.addToRowSet(new Object[] { "OK" });

                    } else
                    {
                        rowSet.addToRowSet(new Object[] { "FAILED" });
                    }
                }
            }
        } catch (Exception error)
        {
            Trace.logException(this, error, true);
            // Any exception is logged and rethrown as code 6000 carrying only its message. Results
            // of earlier operations are dropped.
            throw new ServiceFrameworkException(
                    6000, error.getMessage());
        }
        return rowSet;
    }

    /**
     * A missing datagram factory is only logged. A failure while opening the connection, creating
     * the session or reading the timeout aborts initialisation with a RuntimeException.
     */
    public void doInit()
    {
        try
        {
            datagramFactory = context.getEventDatagramFactory();
        } catch (RuntimeException error)
        {
            ctx.logError("Service instantiation error: " + error.getMessage());
        }

        try
        {
            connection = new FabricConnectionFactory().createConnection();
            connection.setName("SlangExecutorConnection");
            connection.open();
            slangSession = connection.createSLSession();
            timeout = ctx.lookupNumericProperty(SCOProperties.TIMEOUT);
        } catch (Exception error)
        {
            reportAndRethrowError(error);
        }
    }

    @Override
    public void resume() throws ServiceFrameworkException
    {
        super.resume();
    }

    @Override
    public void suspend() throws ServiceFrameworkException
    {
        super.suspend();
    }

    @Override
    public void start() throws ServiceFrameworkException
    {
        super.start();
    }

    @Override
    public void stop() throws ServiceFrameworkException
    {
        super.stop();
    }

    /**
     * Logs the message, then wraps the cause in an unchecked exception so that doInit can abort
     * without declaring checked exceptions.
     */
    private void reportAndRethrowError(Throwable error)
    {
        ctx.logError(error.getMessage());
        throw new RuntimeException(error);
    }

    public int getMinorBuild()
    {
        return Version.getBuild();
    }

    public int getMajorVersion()
    {
        return Version.getMajorVersion();
    }

    public int getMinorVersion()
    {
        return Version.getMinorVersion();
    }

    public String getVersion()
    {
        return Version.getVersionString();
    }

    /**
     * Builds the prototype configuration: both script handlers, ASYNC, not interruptable, timeout 0
     * and a two-item operations list.
     */
    public static ServiceConfigurationObject generateSco()
            throws Exception
    {
        RuntimeContext.getInstance();
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
                "prototype", Version.SERVICE_NAME, false);
        sco.setServiceClassName(SlangQueryService.class.getName());
        sco.setServiceDescription("Executes arbitrary slang operation(s).");
        sco.setServiceDisplayName("Slang Query Service");
        sco.setInvokeMode(InvokeMode.ASYNC);
        sco.setInterruptableService(false);

        SemanticType eventSemType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("event");
        SemanticType stringSemType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("string");
        SemanticType rowSetSemType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("RowSet");

        EventHandler handler = new EventHandler(sco, "executeStaticScript", "StaticScriptExecutor");
        handler.bindRequestObject("event.slang.static.script", eventSemType);
        handler.bindResponseObject("event.slang.static.script.result", rowSetSemType);
        sco.addEventHandler(handler);

        handler = new EventHandler(sco, "executeScript", "ScriptExecutor");
        handler.bindRequestObject("event.slang.script", stringSemType);
        handler.bindResponseObject("event.slang.script.result", rowSetSemType);
        sco.addEventHandler(handler);

        ServiceConfigurationProperty prop = null;

        prop = sco.createProperty(SCOProperties.TIMEOUT, ServicePropertyType.NUMERIC, null);
        prop.setLabel("Timeout");
        prop.setDescription("Specifies a timeout for one operation execution.");
        prop.setValue(0L);
        sco.addProperty(prop);

        List<ServiceConfigurationProperty> operations =
                new ArrayList<ServiceConfigurationProperty>();
        prop = sco.createProperty(SCOProperties.OPERATIONS, ServicePropertyType.LIST, null);
        prop.setLabel("Operations");
        prop.setDescription("Specifies list of static slang operations to be executed.");
        prop.setValue(operations);
        sco.addProperty(prop);

        // These are sample static operations. executeStaticScript runs them in this order, the use
        // statement first.
        prop = sco.createProperty(SCOProperties.OPERATION,
                                  ServicePropertyType.STRING, null);
        prop.setValue("use TSPACE.TEST");
        operations.add(prop);
        prop = sco.createProperty(SCOProperties.OPERATION,
                                  ServicePropertyType.STRING, null);
        prop.setValue("create table TestTable (id int)");
        operations.add(prop);

        return sco;
    }
}
