package com.alvitra.service.ftp.evSink;

import com.alvitra.Trace;
import com.alvitra.lib.ftp.client.FTPConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.io.File;

/**
 * FTP upload event sink.
 */
@SuppressWarnings("WeakerAccess")
public class FTPEventSink extends AbstractService {

    /**
     * 'connection.ftp' - service property; defines connection to remote FTP server.
     */
    private static String CONNECTION = "connection.ftp";
    /**
     * 'put.file.name' - service property; defines name of the file uploaded file on remote FTP site.
     */
    private static String TARGET_FILE = "put.file.name";
    /**
     * 'put.request.event.type' - service property; defines type of the request event - either 'File Change Event' event or 'BytesEvent' event.
     */
    private static String EVENT_TYPE = "put.request.event.type";


    /**
     * FTP connection .
     */
    private FTPConnection ftpConnection = null;
    /**
     * Indicates type of the request event - 'File Change Event' event or 'BytesEvent' event.
     */
    private boolean isFileEventMode = true;
    /**
     * Factory to create event responses.
     */
    private EventDatagramFactory datagramFactory = null;
    /**
     * Name of the target file to upload on FTP site (file name with path, if necessary).
     */
    private String targetFileName;

    private ClientFactory connectionFactory = null;


    /**
     * Handles 'File Change Event' event request, uploads file to remote FTP site.
     *
     * @param fileEvent 'File Change Event' event request.
     *
     * @return 'File Change Event' event response
     *
     * @throws ClientException upload fails.
     */
    public FileEvent uploadFile(FileEvent fileEvent) throws ClientException{
        // ftpConnection stays null until doInit reaches the factory lookup, so a call before a
        // successful init fails here.
        if (ftpConnection == null)
            throw createClientException("FTP connection is not initialized.");
        // The mode is fixed once from the event type property. Each handler rejects the other
        // event type instead of converting it.
        if (!isFileEventMode)
            throw createClientException("'BytesEvent' mode - doesn't support FileEvent events");

        try {
            String localFilePath = fileEvent.getAbsoluteFileName();
            // With target "out/data.csv" the name is "data.csv" and the dir is "out". An empty
            // target or one ending in '/' gives an empty name, so the incoming file's own name is
            // used.
            String fileName = getRemoteFileName(targetFileName);
            String dir = getRemoteFileDir(targetFileName);
            if (fileName.length() == 0)
                fileName = fileEvent.getName();

            upload(fileName, dir, localFilePath, null);

            // Create file response event.

            FileEvent fResp = (FileEvent)ctx.createResponseEvent("uploadFile");
            fResp.init(new File(fileEvent.getAbsoluteFileName()), fileEvent.getLastState());
            fResp.setFileData(fileEvent.getFileData());

            return fResp;
        }
        catch (Exception error){
            // Every failure is rewrapped with the inner message appended, including the prefixed
            // ClientException from upload.
            throw createClientException("Unable to get remote file info. Cause: " + error.getMessage());
        }
    }

    /**
     * Handles 'BytesEvent' event request, uploads file to remote FTP site.
     *
     * @param bytesEvent 'BytesEvent' event request.
     *
     * @return 'File Change Event' event response
     *
     * @throws ClientException upload fails.
     */
    public FileEvent uploadFileFromBytes(BytesEvent bytesEvent) throws ClientException{
        if (ftpConnection == null)
            throw createClientException("FTP connection is not initialized.");
        if (isFileEventMode)
            throw createClientException("'FileEvent' mode - doesn't support BytesEvent events");

        // There is no event file name to fall back on here, so the remote name comes only from the
        // target property.
        String fileName = getRemoteFileName(targetFileName);
        String dir = getRemoteFileDir(targetFileName);

        try {
            upload(fileName, dir, null, bytesEvent.getBytes());

            // Create file response event.

            FileEvent fResp = (FileEvent)ctx.createResponseEvent("uploadFileFromBytes");
            // The response names the remote file without its directory and always reports STATIC,
            // carrying the bytes that were sent.
            fResp.init(new File(fileName), FileState.STATIC);
            fResp.setFileData(bytesEvent.getBytes());

            return fResp;
        }
        catch (Exception error){
            throw createClientException(error.getMessage());
        }
    }

    public String toString(){
        // Both connectionFactory and ftpConnection are dereferenced, so this throws
        // NullPointerException before doInit has set them.
        return (isFileEventMode ? "File-event" : "Bytes-event") +
                ", connection: user = " + connectionFactory.getDefaultUser() +
                ", host = " + ftpConnection.getHost();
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

    public String getVersion() {
        return Version.getVersionString();
    }

    /**
     * Get name of the file on the remote FTP site.
     *
     * @param file Target file name on the remote FTP site.
     *
     * @return Name of the file on the remote FTP site.
     */
    protected String getRemoteFileName(String file){
        // With no slash, lastIndexOf returns -1 and substring(0) keeps the whole string: "c.txt"
        // stays "c.txt", and "a/b/c.txt" gives "c.txt".
        int idx = file.lastIndexOf('/');
        return file.substring(idx + 1);
    }

    /**
     * Get directory path for target file on the remote FTP site.
     *
     * @param file Target file name on the remote FTP site.
     *
     * @return Directory path for target file on the remote FTP site.
     */
    protected String getRemoteFileDir(String file){
        int idx = file.lastIndexOf('/');
        // "/c.txt" gives "/", the root, and "a/b/c.txt" gives "a/b"; with no slash, null and no
        // directory change.
        if (idx >= 0)
            return idx == 0 ? "/" : file.substring(0, idx);
        return null;
    }

    /**
     * Performs uploading to FTP site.
     *
     * @param name Remote file name.
     * @param dir Remote directory.
     * @param filePath Local source file path (if uploading from 'File Change Event' event).
     * @param data Local uploading data (if uploading from 'BytesEvent' event).
     *
     * @throws ClientException upload failure.
     */
    protected void upload(String name, String dir, String filePath, byte[] data) throws ClientException{
        // Connect.
        try {
            Trace.logInfo(this, "Connecting to FTP site..");
            // Each upload opens its own session and closes it in finally. The outer catch also
            // catches these inner ClientExceptions, so a connect failure surfaces as "[FTP PUT]
            // [FTP OPEN] ...".
            try{
                ftpConnection.connect();
            }
            catch (Exception error) {throw createClientException("[FTP OPEN] " + error.getMessage());}

            try{
                // A null dir leaves the session in the login directory.
                if (dir != null)
                    ftpConnection.ftpChangeDir(dir);
            }
            catch (Exception error) {throw createClientException("[FTP CHANGEDIR] " + error.getMessage());}

            // A non-null filePath selects file upload. Otherwise data must be non-null, or
            // data.length throws and is reported as an [FTP PUT] failure.
            if (filePath != null){
                Trace.logDebug(this, "Uploading file " + filePath + " as " + (dir == null ? "" : dir) + "/" + name);
                ctx.logInfo("Put file '" + filePath + "' as '" + (dir == null ? "" : dir) + "/" + name + "'");

                ftpConnection.ftpPutFileAsFile(filePath,name, false);

                ctx.logInfo("File '" + name + "' has been uploaded to FTP site.");
            }
            else{
                Trace.logDebug(this, "Uploading " + data.length + " bytes to " + (dir == null ? "" : dir) + "/" + name);
                ctx.logInfo("Put " + data.length + " bytes as " + (dir == null ? "" : dir) + "/" + name);

                ftpConnection.ftpPutFileAsBytes(data, name, false);

                ctx.logInfo("Incoming data has been uploaded to FTP site as '" + name + "' file.");
            }

        }
        catch (Exception error) {throw createClientException("[FTP PUT] " + error.getMessage());}
        finally {
            try {
                // Disconnect runs only when the state is OPEN, so a failed connect is not followed
                // by a disconnect. A disconnect error is only logged so it cannot replace the
                // upload's own result or exception.
                if (ftpConnection.getState() == ConnectionState.OPEN)
                    ftpConnection.disconnect();
            } catch (ClientException error1) {
                Trace.logError(this, "FTP disconnect failed: " + error1.getMessage());
            }
        }
    }

    /**
     * Creates {@link ClientException} object with specified generic message.
     * @param message The message to place inside the exception
     * @return ClientException
     */
    protected ClientException createClientException(String message){
        Trace.logDebug(this, "FTP Client Exception: " + message);
        ctx.logDebug("FTP Client Exception: " + message);

        // Every error from this service carries code 1020 and SEVERE. The connection URL is
        // attached only once a connection exists.
        ClientException error = new ClientException(1020, message, Severity.SEVERE);
        if (ftpConnection != null)
            error.setConnectionName(ftpConnection.getUrl());

        return error;
    }

    /**
     * Reads the service properties and creates the FTP connection.
     */
    protected void doInit() {
        try{
            assertPropertyExistAndNotNull(CONNECTION);
            connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            // One connection is created here and reused for every upload.
            ftpConnection = (FTPConnection)connectionFactory.createConnection();

            assertPropertyExistAndNotNull(EVENT_TYPE);
            String eType = ctx.lookupStringProperty(EVENT_TYPE);
            // Any value other than exactly "File Change Event" selects bytes mode, including the
            // configured default "BytesEvent".
            if (!eType.equals("File Change Event"))
                isFileEventMode = false;
            ctx.logInfo("Event type: " + eType);

            assertPropertyExistAndNotNull(TARGET_FILE);
            targetFileName = ctx.lookupStringProperty(TARGET_FILE);

            datagramFactory = context.getEventDatagramFactory();

            Trace.logDebug(this, "FTPEventSink initialized: " + toString());

        } catch(Exception e){
            // Init failures are rethrown unchecked. Fields assigned before the failure keep their
            // values.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void destroy() throws ServiceFrameworkException {
        if (connectionFactory != null){
            try {
                // Failures are logged rather than rethrown, so destroy does not throw for them.
                connectionFactory.destroyAll();
            } catch (Exception error) {
                ctx.logError("Failed to destroy connection factory '" + connectionFactory.toString() + "'. Cauae: " + error.getMessage());
            }
        }
    }

    /** Generates service configuration object definitions for this service
     * @return service configuration object that contains the parameters for this service
     * @throws Exception if there is an error generating the SCO definition
     */
    public static ServiceConfigurationObject generateSco() throws Exception {

        RuntimeContext.getInstance();

        // Set up event definition names.

        SDOUtils.addEventPrototype("BytesEvent", "event.bytes.to.upload");
        SDOUtils.addEventPrototype("FileEvent", "event.file.to.upload");
        // This one response prototype is bound by both handlers below.
        SDOUtils.addEventPrototype("FileEvent", "event.uploaded.file.response");

        // Create configuration object.

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
                "prototype", "FTPEventSink", false);

        sco.setServiceClassName(FTPEventSink.class.getName());
        sco.setServiceDescription("Performs upload to the configured FTP server.");
        sco.setServiceDisplayName("FTP Event Sink");
        sco.setInvokeMode(InvokeMode.ASYNC);

        EventHandler eHandler = new EventHandler(sco,"uploadFile","FileUploadHandler");
        EventDatagram evRequest = EventDatagramFactory.getInstance().createEvent("event.file.to.upload");
        eHandler.bindRequestEvent(evRequest);
        evRequest = EventDatagramFactory.getInstance().createEvent("event.uploaded.file.response");
        eHandler.bindResponseEvent(evRequest);
        sco.addEventHandler(eHandler);

        eHandler = new EventHandler(sco,"uploadFileFromBytes","BytesUploadHandler");
        evRequest = EventDatagramFactory.getInstance().createEvent("event.bytes.to.upload");
        eHandler.bindRequestEvent(evRequest);
        evRequest = EventDatagramFactory.getInstance().createEvent("event.uploaded.file.response");
        eHandler.bindResponseEvent(evRequest);
        sco.addEventHandler(eHandler);

        ServiceConfigurationProperty scp = sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
        scp.setLabel("FTP Connection Factory");
        scp.setDescription("Specifies FTP connection factory.");
        scp.setValue(new ClientFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(scp);

        scp = sco.createProperty(TARGET_FILE, ServicePropertyType.STRING, null);
        scp.setLabel("Target File Name");
        scp.setDescription("Specifies name of the uploading file on FTP server side.");
        // An empty default makes file mode use the event's file name, and bytes mode an empty
        // remote name.
        scp.setValue("");
        sco.addProperty(scp);

        scp = sco.createProperty(EVENT_TYPE, ServicePropertyType.ENUMERATION, null);
        scp.setLabel("Request Event Type");
        scp.setDescription("Specifies uploading mode, either from File Event or from BytesEvent.");
        scp.setRange("File Change Event,BytesEvent");
        // With this default only uploadFileFromBytes accepts events, and uploadFile rejects them
        // until the property is changed.
        scp.setValue("BytesEvent");
        sco.addProperty(scp);

        sco.addException("exception.cli.Interface");

        return sco;
    }
}
