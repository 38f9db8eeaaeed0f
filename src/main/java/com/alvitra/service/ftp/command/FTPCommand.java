/*
 * Runs one FTP command per request against a connection set up once from service properties.
 * doInit builds the FTPConnection from the connection.ftp client factory and parses the command
 * name. The two public invoke overloads check that doInit has run and that the request type fits
 * the configured command, a path String for delete, mkdir and rmdir or an FTPListRequest for list,
 * then share genericInvoke, which connects, runs the command and disconnects in a finally block.
 * Errors become ClientException with code 1020 through createClientException, which also logs
 * them. generateSco describes the service to the framework: two handlers bound to invoke and the
 * two properties doInit requires.
 */
package com.alvitra.service.ftp.command;

import com.alvitra.Trace;
import com.alvitra.lib.ftp.client.FTPConnection;
import com.alvitra.lib.ftp.client.FileEntry;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.List;

/**
 * Service for the generic FTP commands operations.
 */
public class FTPCommand extends AbstractService {

    public enum Command {
        delete,
        list,
        mkdir,
        rmdir
    }
    
    /**
     * Property keys read in doInit and declared under the same names in generateSco, so both
     * places must stay in step.
     */
    private static String CONNECTION    = "connection.ftp";
    private static String COMMAND       = "command.name";

    /**
     * Set by doInit and reused by every invoke; each call opens and closes this one connection
     * object.
     */
    private FTPConnection ftpConnection = null;
    /**
     * Null until doInit parses the command property; initCheck rejects calls while this or the
     * connection is null.
     */
    private Command command = null;

    /**
     * Gets service version.
     * @return minor build
     */
    public int getMinorBuild() {
        // Resolves to this package's Version class, so it reports the FTPCommand build, 1.
        return Version.getBuild();
    }

    /**
     * Gets service version.
     * @return major version
     */
    public int getMajorVersion() {
        // This package's Version inherits this method from com.alvitra.Version.
        return Version.getMajorVersion();
    }

    /**
     * Gets service version.
     * @return minor version
     */
    public int getMinorVersion() {
        return Version.getMinorVersion();
    }

    /**
     * Gets service version.
     * @return version
     */
    public String getVersion() {
        return Version.getVersionString();
    }

    /**
     * Initializes state of this service.
     * @throws ServiceFrameworkException Thrown when an exception has occurred.
     */
    protected void doInit() throws ServiceFrameworkException {

        // Any failure here, including a missing property or an unknown command name, is printed
        // and rethrown unchecked as RuntimeException rather than as the declared
        // ServiceFrameworkException.
        try {
            assertPropertyExistAndNotNull(CONNECTION);
            ClientFactory connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            // The cast requires the configured factory to create an FTPConnection; any other kind
            // fails with ClassCastException, caught below.
            ftpConnection = (FTPConnection)connectionFactory.createConnection();

            assertPropertyExistAndNotNull(COMMAND);
            // valueOf is case-sensitive against the lower-case constant names, so the value list
            // is accepted but LIST throws IllegalArgumentException.
            command = Command.valueOf(ctx.lookupStringProperty(COMMAND));

            ctx.logDebug("FTPCommand initialized: " + toString());

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Invokes FTP command
     * @param path File path
     * @throws ClientException Thrown when performing the client operation.
     */
    public void invoke(String path) throws ClientException {
        // initCheck must come first because the error message below dereferences command, which is
        // null before doInit.
        initCheck();
        // For example, with command list configured, a String request is rejected here before any
        // connection is made.
        if (command != Command.delete && command != Command.mkdir && command != Command.rmdir) {
            throw createClientException("FTP command '" + command.toString()
                    + "' is not correct. Only 'delete', 'mkdir', 'rmdir' is supported for current request(String).");
        }
        genericInvoke(path);
    }

    /**
     * Invokes FTP command
     * @param request FTP list request
     * @return list of files
     * @throws ClientException Thrown when performing the client operation.
     */
    public List<FileEntry> invoke(FTPListRequest request) throws ClientException {
        // Same ordering as the path overload: initCheck guards the command dereference below.
        initCheck();
        if (command != Command.list) {
            throw createClientException("FTP command '" + command.toString()
                    + "' is not correct. Only 'list' is supported for current request(FTPListRequest).");
        }
        // Unchecked cast of the value ftpList returned; generic erasure means the element type is
        // not checked here.
        List<FileEntry> result = (List<FileEntry>)genericInvoke(request);
        ctx.logDebug("Result: " + result);
        return result;
    }

    private Object genericInvoke(Object request) throws ClientException {
        Object result = null;
        try {
            // A null request becomes a ClientException that the catch below rethrows unchanged;
            // the finally block still runs against the unopened connection.
            if (request == null)
                throw createClientException("Request is NULL");

            ctx.logInfo("Connecting to FTP site..");
            try {
                ftpConnection.connect();
            } catch (Exception e) {
                // Connect failures carry an [FTP OPEN] prefix, which separates them from command
                // errors raised later.
                throw createClientException("[FTP OPEN] " + e.getMessage());
            }

            ctx.logInfo("Invoke command: " + command.toString() + "; request: " + request.toString());

            switch (command) {
                case list:
                    FTPListRequest listRequest = (FTPListRequest)request;
                    result = ftpConnection.ftpList(listRequest.getPath(), listRequest.isFull());
                    break;
                case delete:
                    // The invoke overloads pass a String for this case, so toString() yields the
                    // path itself.
                    ftpConnection.ftpDel(request.toString());
                    break;
                case mkdir:
                    ftpConnection.ftpMkD(request.toString());
                    break;
                case rmdir:
                    ftpConnection.ftpRmD(request.toString());
                    break;
                // Unreachable while Command has only these four constants; a new constant needs
                // its own case here.
                default:
                    throw createClientException("Unknown command: " + command.toString());
            }
        } catch (ClientException e) {
            // ClientExceptions built above pass through unwrapped; any other exception, such as
            // one thrown inside ftpList, becomes a ClientException carrying only its message.
            throw e;
        } catch (Exception e) {
            throw createClientException("Invoke command error: " + e.getMessage());
        } finally {
            try {
                // Disconnects only when the state is OPEN, so a failed connect causes no second
                // error; a disconnect failure is only logged, leaving the result or the exception
                // in flight in place.
                if (ftpConnection.getState() == ConnectionState.OPEN) {
                    ctx.logInfo("Disconnecting..");
                    ftpConnection.disconnect();
                }
            } catch (ClientException e1) {
                ctx.logError("FTP disconnect failed: " + e1.getMessage());
            }
        }
        // Stays null for delete, mkdir and rmdir; only list sets a value.
        return result;
    }

    /**
     * Guards both invoke overloads against use before doInit has set the connection and the
     * command.
     */
    private void initCheck() throws ClientException {
        if (ftpConnection == null)
            throw createClientException("FTP connection is not initialized.");
        if (command == null)
            throw createClientException("FTP command is not initialized.");
    }

    /**
     * Logs to both the global trace and the service context, then builds a SEVERE ClientException
     * with code 1020; the connection URL is attached only when the connection exists, so errors
     * raised before doInit carry none.
     */
    private ClientException createClientException(String error) {
        Trace.logError(this, "FTP Client Exception: "+error);
        ctx.logError("FTP Client Exception: "+error);
        ClientException e = new ClientException(1020, error, Severity.SEVERE);
        if (ftpConnection != null)
            e.setConnectionName(ftpConnection.getUrl());
        return e;
    }

    /**
     * Generates SCO for FTPCommand: a path request for delete, mkdir and rmdir, and an
     * FTPListRequest for list.
     * @return ServiceConfigurationObject
     * @throws Exception if something goes wrong during SCO generation
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
        RuntimeContext.getInstance();
        // Registers FTPListRequest as a semantic type once, under its simple name, which is the
        // name the list handler below looks up.
        if (!TypeFactory.existsSemanticType(FTPListRequest.class.getSimpleName()))
            TypeFactory.addSemanticType(new SemanticType(FTPListRequest.class.getSimpleName(), FTPListRequest.class.getName()));
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
                "prototype", "FTPCommand", false);
        sco.setServiceClassName(FTPCommand.class.getName());
        sco.setServiceDescription("Runs the configured FTP command (delete, mkdir, rmdir or list).");
        sco.setServiceDisplayName("FTP Command");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // delete, mkdir and rmdir take the remote path.
        EventHandler handler = new EventHandler(sco, "invoke", "PathCommandHandler");
        // Both handlers name the method invoke, with string here and FTPListRequest below as
        // request types, matching the two overloads.
        handler.bindRequestObject("event.ftp.command.path",
                RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("string"));
        handler.bindVoidResponseObject("event.ftp.command.done");
        sco.addEventHandler(handler);
        // list takes an FTPListRequest and answers the list of FileEntry.
        handler = new EventHandler(sco, "invoke", "ListCommandHandler");
        handler.bindRequestObject("event.ftp.command.list",
                RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("FTPListRequest"));
        handler.bindResponseObject("event.ftp.command.list.result",
                RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object"));
        sco.addEventHandler(handler);

        // Declared under CONNECTION so doInit's lookup of the same key finds this client factory
        // value.
        ServiceConfigurationProperty prop = sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
        prop.setLabel("FTP Connection Factory");
        prop.setDescription("Specifies FTP connection factory.");
        prop.setValue(new ClientFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty(COMMAND, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("FTP Command");
        prop.setDescription("Specifies the FTP command the service runs.");
        // The range lists exactly the four Command constant names, and the default list is one of
        // them, so doInit's valueOf accepts every allowed choice.
        prop.setRange("delete,list,mkdir,rmdir");
        prop.setValue(Command.list.name());
        sco.addProperty(prop);

        sco.addException("exception.cli.Interface");
        return sco;
    }
}
