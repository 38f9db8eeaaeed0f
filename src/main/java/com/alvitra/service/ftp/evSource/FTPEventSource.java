/*
 * Downloads one file per pass from an FTP server and then saves it locally or publishes its
 * content as an event. Downloads run either on a repeating polling loop or on FTPRequest events.
 * doInit reads the service properties into fields and creates the single FTPConnection that every
 * download uses; start launches the loop only in polling mode, and downloadFile acts only in
 * request mode. Each call to download connects, lists the remote path, picks one entry, transfers
 * it, may raise an event, applies the configured remote move or delete, and then disconnects.
 * Failures are raised as ClientException events instead of being thrown, and the wait between
 * polls switches between the active and passive intervals depending on whether files were found.
 */
package com.alvitra.service.ftp.evSource;

import com.alvitra.lib.ftp.client.FTPConnection;
import com.alvitra.lib.ftp.client.FileEntry;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.service.ftp.FTPRequest;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * FTP event source service.
 * <p/> Reads connection information from 'connection.ftp' 
 * property. Polls the remote path or downloads a file by request,
 * then either saves it locally or raises a bytes event.
 * For possible properties see generateSco()
 */
public class FTPEventSource extends AbstractDaemonService
{    
    /**
     * Chosen in doInit: only the exact property value "ServerDefault" selects SERVER_DEFAULT; any
     * other value keeps MODIFICATION_TIME.
     */
    static enum SortFilesStrategy {
    	SERVER_DEFAULT,
    	MODIFICATION_TIME;
    }
    
    /**
     * The constants are lower-case so that RemoteFileAction.valueOf in doInit accepts the
     * configured strings "none", "move" and "remove" as they are; any other spelling makes valueOf
     * throw.
     */
    static enum RemoteFileAction {
    	none,
    	move,
    	remove
    }
    
    private static final String CONNECTION = "connection.ftp";
    private static final String GET_FILE_MODE = "get.file.mode";
    private static final String SORT_FILE_STRATEGY = "file.sort.strategy";
    private static final String FILE_ACTION = "file.action";      
    private static final String RAISE_FILE_EVENT  ="file.event.id";       
    private static final String ACTIVE_POLL_INTERVAL = "active.poll.interval";
    private static final String PASSIVE_POLL_INTERVAL = "passive.poll.interval";
    private static final String REMOTE_FILE = "file.remote";
    private static final String LOCAL_FILE = "file.local";
    private static final String REMOTE_FILE_ACTION = "action.file.remote";
    private static final String REMOTE_ACTION_ARG = "action.file.remote.arg";
    private static final String RAISE_EVENT_ON_SAVE = "raise.event.on.save";
    private static final String LOCAL_ACTION_EVENT = "local.action.event";
    private static final String OVERWRITE_LOCAL_FILE = "overwrite.local.file";
    
    /**
     * Created once in doInit from connectionFactory and reused by every download; it stays null
     * until doInit succeeds, which downloadFile checks.
     */
    private FTPConnection ftpConnection = null;
    private ClientFactory connectionFactory = null;

	private String remotePath = null;
	private String moveToPath = null;
	private String localPath = null;
	
	/**
	 * Set to false by doInit unless the mode property is exactly "poll"; it decides whether start
	 * runs the loop and whether downloadFile ignores requests.
	 */
	private boolean isPollingMode = true;
	private boolean shouldSaveFile = true;
	private boolean shouldRaiseFileEvent = true;
	private RemoteFileAction remoteFileAction = RemoteFileAction.none;

	private long activePollingInterval = 10000;
	private long passivePollingInterval = 60000;
	/**
	 * The sleep currently used between polls. It starts at the passive value and is switched by
	 * download: to activePollingInterval after a successful transfer, and back to
	 * passivePollingInterval on failure or an empty listing.
	 */
	private long pollingInterval = 10000;

	/**
	 * Tracks which interval is in force, so the transition messages are logged only when the state
	 * actually changes.
	 */
	private boolean activeMode = false;
	private SortFilesStrategy sortStrategy = SortFilesStrategy.MODIFICATION_TIME;
	
	private boolean raiseEventOnSave = false;
	private boolean overwriteLocalFile = true;
	private String localActionEventId = null;

	/**
	 * Request-mode entry point, bound to incoming FTPRequest events in generateSco. The request's
	 * source path goes through the same listing and sort as polling, so it may be a mask, and its
	 * destination path is used as the local folder. Errors during the transfer are raised as
	 * exception events by download, not thrown here; only the checks below throw to the caller.
	 */
	public void downloadFile(FTPRequest ftpRequest) throws ClientException {
		if (ftpConnection == null) {
			throw createClientException("FTP connection is not initialized.");
		}

		// In polling mode the loop owns the downloads, so requests are dropped without an error.
		if (isPollingMode) {
			ctx.logDebug("'Polling' mode - ignoring FTP request events");
			return;
		}

		if (!ftpRequest.getCommand().equals("get")) {
			throw createClientException("Only FTP GET is supported currently");
		}

		ctx.logDebug("Processing FTP request " + ftpRequest.getCommand()
				+ ": source = " + ftpRequest.getSourcePath()
				+ ", destination = " + ftpRequest.getDestinationPath());

		// Passing true makes a failed listing raise an exception event instead of being treated as
		// an empty folder.
		download(ftpRequest.getSourcePath(), ftpRequest.getDestinationPath(),
				true);
	}

    @Override
    public void start() throws ServiceFrameworkException {
    	// request mode downloads on FTPRequest events only, so it runs no polling loop
    	if (isPollingMode) super.start();
    }

    /*
     * One polling iteration: download from the remote path, then sleep.
     */
    protected void doRepeatableServiceLogic() {
    	// Uses the configured paths; download catches every Throwable itself, so the finally block
    	// always reaches the sleep.
    	try {
    		download(remotePath, localPath, false);
    	} finally {
			// wait before polling again from FTP site
			try {
				Thread.sleep(pollingInterval);
			} catch (InterruptedException error) {
				// Thread.sleep clears the interrupt status when it throws, and the interrupt is
				// only logged, so the loop goes on with its next iteration.
				ctx.logDebug("FTP polling interrupt: " + Utils.formatExceptionWithUnrepeatedCauses(error));
			}    	
    	}
    }
    
    /**
     * Synchronized because polling and request handling share the one ftpConnection; concurrent
     * calls on this instance run one after another. Every failure path ends in raiseException, and
     * the finally block disconnects whenever the connection is still OPEN.
     */
    protected synchronized void download(String remotePath, String localPath, boolean oneFileDownload) {
    	List<FileEntry> folderFiles = null;

    	// The label lets the empty-listing case leave the try block with break, skipping the
    	// transfer but still running the finally block that disconnects.
    	NEXT_ITERATION: 
		try {
		    try {
		    	ctx.logDebug("Accessing FTP site '" + ftpConnection.getUrl() + "' ..");
		    	ftpConnection.connect();
		    } catch (Exception error) {
				// lower interval to passive value
				pollingInterval = passivePollingInterval;
				ctx.logDebug("Transitioning to passive polling mode..");
		    	// The ClientException thrown here is caught by the outer catch and raised as an
		    	// exception event, so nothing propagates out of download.
		    	throw createClientException("[FTP OPEN] " + Utils.formatExceptionWithUnrepeatedCauses(error));
		    }

		    try {
		    	folderFiles = ftpConnection.ftpList(remotePath, false);
		    } catch (Exception error) {
				// lower interval to passive value
				pollingInterval = passivePollingInterval;
				ctx.logDebug("Transitioning to passive polling mode..");
				
				// In request mode a listing failure is reported as an error; in polling mode
				// folderFiles stays null and the code below treats it as "no files".
				if (oneFileDownload) {
					throw createClientException("[FTP LIST] " + Utils.formatExceptionWithUnrepeatedCauses(error));
				}
				
		    	ctx.logDebug("[FTP LIST] " + Utils.formatExceptionWithUnrepeatedCauses(error));
		    }
		    
		    // With no files the poll slows down, but only when it was active; an already passive
		    // service stays passive without logging the transition again.
		    if (folderFiles == null || folderFiles.size() == 0) {
		    	ctx.logDebug("No files found for " + remotePath);
		    	
				if (activeMode) {
					// lower interval to passive value
					pollingInterval = passivePollingInterval;
					ctx.logDebug("Transitioning to passive polling mode..");
					
					activeMode = false;
				}
				
		    	break NEXT_ITERATION;
		    }
		    
		    ctx.logDebug(folderFiles.size() + " files found for filter " + remotePath + ":");
		    for (FileEntry fileEntry : folderFiles) {
		    	ctx.logDebug(fileEntry.getFileName());
		    }
		    
		    if (folderFiles.size() > 1) {
		    	ctx.logDebug("WARNING: Multiple files found for the filter '" + remotePath + "'.");
		    }
		    
		    FileEntry fileEntry = null;
		    
		    // Exactly one entry is downloaded per call, even when the mask matches several files.
		    switch (sortStrategy) {
		    	case MODIFICATION_TIME:
					// Keeps the current pick unless a later entry reports isOlder against it, so
					// ties keep the earlier listed entry and the loop returns the entry that no
					// later one beats.
					for (FileEntry file : folderFiles) {
						if (fileEntry == null ||
							file.isOlder(fileEntry)) {
							fileEntry = file;
						} 
					}
					
					break;
		    	default:
					// The server's listing order is used as is, and its first entry is taken.
					fileEntry = folderFiles.get(0);
					
					break;
		    }
		    
		    String sourceFileName = getDirAndFile(fileEntry.getFileName())[1];
		    String remoteFolder = getDirAndFile(remotePath)[0];
		    String sourceFilePath = makeFilePath(remoteFolder, sourceFileName);
		    
		    String destinationFilePath = null;
		    // localPath is treated as a folder. When it is empty the file is written under its
		    // remote name relative to the process working directory; for example, localPath "out"
		    // with "a.csv" gives "out/a.csv".
		    if (localPath == null || localPath.isEmpty()) {
		    	destinationFilePath = sourceFileName;
		    } else {
		    	destinationFilePath = makeFilePath(localPath, sourceFileName);
		    }		    
		    
		    String moveToFilePath = null;
		    if (moveToPath != null) {
		    	// add source file name to Move To path
		    	moveToFilePath = makeFilePath(moveToPath, sourceFileName);
		    }
		    
		    ctx.logDebug("sourceFileName: " + sourceFileName);
		    ctx.logDebug("sourceFilePath: " + sourceFilePath);
		    ctx.logDebug("destinationFilePath: " + destinationFilePath);
		    ctx.logDebug("moveToPath: " + moveToPath);
		    ctx.logDebug("moveToFilePath: " + moveToFilePath);
			
		    ctx.logInfo("Downloading the file '" + sourceFilePath + "'.");
		    
		    if (shouldSaveFile) {
				// save the remote file to the local destination
				try {
		    		ctx.logInfo("Saving downloaded '" + sourceFilePath + "' to '" + destinationFilePath + "'.");
		    		
		    		// This check runs before any transfer. The plain Exception it throws is caught
		    		// below and reported as "[FTP GET]", which also switches polling to the
		    		// passive interval.
		    		if (!overwriteLocalFile &&
		    			new File(destinationFilePath).exists()) {
		    			StringBuilder sb = new StringBuilder();
		    			sb.append("Destination local file '");
		    			sb.append(destinationFilePath);
		    			sb.append("' already exists. Remove it or set ");
		    			sb.append(OVERWRITE_LOCAL_FILE);
		    			sb.append(" service property to true to copy file from FTP.");
		    			throw new Exception(sb.toString());
		    		}
		    		
		    		ftpConnection.ftpGetFileAsFile(sourceFilePath, destinationFilePath);
		    		ctx.logInfo("File '" + destinationFilePath + "' has been saved.");

		    		// The FileEvent is built from the saved local file, and its whole content is
		    		// read into memory. The correlation id is the remote file name, which lets
		    		// receivers match the event to its source.
		    		if (raiseEventOnSave) {
		    			if (localActionEventId != null && !localActionEventId.isEmpty()) {
							EventDatagram eDgram =
								EventDatagramFactory.getInstance()
									.createEvent(localActionEventId);
		    				
		    				// The event id must name a FileEvent type; otherwise only an error is
		    				// logged and saving still counts as success.
		    				if (eDgram instanceof FileEvent) {
			    				ctx.logInfo("Raise File Event [" + localActionEventId + "].");
			    				FileEvent event = (FileEvent)eDgram;
			    				
			        			File file = new File(destinationFilePath);
			        			event.init(file, FileState.CREATED);
			        			
			        			event.setCorrelationId(sourceFileName);
			        			event.setFileData(FileUtils.readFileToByteArray(file));
								ctx.raiseEvent(event, 0);
								ctx.logInfo("FileEvent with the downloaded file has been raised.");
			    			} else {
			    				ctx.logError("Specified Local Action Event Id [" + localActionEventId + "] must be FileEvent. "
			    						+ "Raise event on save action is skipped.");
			    			}
		    			} else {
		    				ctx.logError("Local Action Event Id is not specified. "
		    						+ "Raise event on save action is skipped.");
		    			}
		    		}
		    		
		    		// The remote move or delete runs only after the save and the optional event
		    		// have succeeded, so a failure before this point leaves the remote file in
		    		// place for the next poll.
		    		applyRemoteFileAction(sourceFilePath, moveToFilePath);
		    	} catch (Exception error) {
					// lower interval to passive value
					pollingInterval = passivePollingInterval;
					ctx.logDebug("Transitioning to passive polling mode..");
					
		    		// Errors from applyRemoteFileAction arrive here too, so their message is
		    		// wrapped again with the "[FTP GET]" prefix.
		    		throw createClientException("[FTP GET] " + Utils.formatExceptionWithUnrepeatedCauses(error));
		    	}
		    } else {
		    	try {
					// The whole remote file is held in memory as a byte array and is not written
					// to disk in this branch.
					byte[] data = ftpConnection.ftpGetFileAsBytes(sourceFilePath);

					ctx.logInfo("Raise Bytes Event [" + localActionEventId + "]. Bytes: [" + data.length + "].");
					EventDatagram eDgram =
						EventDatagramFactory.getInstance()
							.createEvent(localActionEventId);
					
					// If the configured id does not create a BytesEvent, only an error is logged.
					// The remote file action below still runs in that case.
					if (eDgram instanceof BytesEvent) {
						BytesEvent event = (BytesEvent)eDgram;
						event.setBytes(data);
						
						event.setCorrelationId(sourceFileName);
						ctx.raiseEvent(event, 0);
						ctx.logInfo("BytesEvent with the downloaded file content has been raised.");
					} else {
						ctx.logError("Specified Local Action Event Id [" + localActionEventId + "] must be BytesEvent. "
								+ "Raise event is skipped.");
					}
					
					applyRemoteFileAction(sourceFilePath, moveToFilePath);
		    	} catch (Exception error) {
		    		// Unlike the save branch, a failure here does not switch the interval to
		    		// passive.
		    		throw createClientException("[FTP GET] " + Utils.formatExceptionWithUnrepeatedCauses(error));
		    	}
		    }		    
												
			// Reached only after a transfer completes without an exception, so the next poll uses
			// the shorter active interval.
			if (!activeMode) {
				// upgrade FTP polling interval to active mode
				pollingInterval = activePollingInterval;
				ctx.logDebug("Transitioning to active polling mode..");
				
				activeMode = true;
			}
		} catch (ClientException exception) {
			raiseException(exception);
		} catch (Throwable th) {
			raiseException(createClientException("Download failed: " + Utils.formatExceptionWithUnrepeatedCauses(th)));						
		} finally {
			// disconnect so that sessions are not left open between iterations
			try {
				// Disconnect runs only when the connection is OPEN, so after a failed connect
				// nothing is closed. A failing disconnect is logged and never raised.
				if (ftpConnection != null &&
					ftpConnection.getState() == ConnectionState.OPEN){

					ftpConnection.disconnect();
				}
			} catch (ClientException e) {
				ctx.logError("FTP disconnect failed: " + Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		}		
    }
    
    private void applyRemoteFileAction(String sourceFilePath, String moveToFilePath)
    		throws ClientException {
    	// moveToFilePath is null when the action argument property was null, in which case the
    	// rename receives a null target.
    	switch (remoteFileAction) {
    		case move:
				try {
					ctx.logInfo("Moving the remote file '" + sourceFilePath + "' to '" + moveToFilePath + "'.");
					// ftpRen renames on the server; the target already includes the source file
					// name, for example "done/a.csv" for argument "done" and file "a.csv".
					ftpConnection.ftpRen(sourceFilePath, moveToFilePath);
					
					ctx.logInfo("Remote file '" + sourceFilePath + "' has been moved to '" + moveToFilePath + "'.");
				} catch (Exception error) {
					throw createClientException("[FTP RENAME] " + Utils.formatExceptionWithUnrepeatedCauses(error));
				}
    			
    			break;
    		case remove:
				try {
					ctx.logInfo("Removal of remote file '" + sourceFilePath + "'.");
					ftpConnection.ftpDel(sourceFilePath);
					
					ctx.logInfo("Remote file '" + sourceFilePath + "' has been deleted.");
				} catch (Exception error) {
					throw createClientException("[FTP REMOVE] " + Utils.formatExceptionWithUnrepeatedCauses(error));
				}
    			
    			break;
    		case none:
    			ctx.logInfo("Remote File Action is none. Do nothing.");
    			
    			break;
			// Unreachable with the three current constants; it only logs if a constant is added
			// without a matching case.
			default:
				ctx.logError("Unknown Remove File Action: " + remoteFileAction);
				
				break;
    	}
    }
    
    /**
     * Splits at the last '/' and returns the folder part, including its trailing slash, and the
     * file part, each "" when absent. Examples: "in/a.csv" gives {"in/", "a.csv"}, "a.csv" gives
     * {"", "a.csv"}, "in/" gives {"in/", ""}, and null gives {"", ""}.
     */
    protected static String[] getDirAndFile(String path) {
    	String[] dirAndFile = new String[] {"", ""};
    	
    	if (path != null) {
	    	int index = path.lastIndexOf('/');
	    	
	    	if (index >= 0) {    		
	    		dirAndFile[0] = path.substring(0, index + 1);
	    	}
	    	
	    	// When the slash is the last character there is no file part, so the second element
	    	// stays "".
	    	if (index < (path.length() - 1)) {    		
	    		dirAndFile[1] = path.substring(index + 1);
	    	}
    	}
    	
    	return dirAndFile;
    }
    
	/**
	 * Joins a folder and a name, adding "/" only when the folder does not already end with a '/'
	 * or '\' separator. For example, "out" and "a.csv" give "out/a.csv", while "out/" and "a.csv"
	 * give "out/a.csv". Callers pass a non-null dir: localPath and moveToPath are checked first,
	 * and getDirAndFile never returns null.
	 */
	private String makeFilePath(String dir, String fileName) {
		// no folder: the name stays relative to the current directory
		if (dir.isEmpty()) {
			return fileName;
		} else if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + fileName;
		} else {
			return dir + "/" + fileName;
		}
	}
	
	/**
	 * Sends the exception as an event through the context. If dispatching itself fails, the
	 * failure is only logged, so download never throws from its catch blocks.
	 */
	private void raiseException(ExceptionEventDatagram e) {
		try {
			ctx.raiseException(e);
		} catch (Exception ex) {
			ctx.logError("Event dispatch exception: " + Utils.formatExceptionWithUnrepeatedCauses(ex) 
					+ " for SQL Error: " + e.getErrorMessage());
        }
	}
	
	/**
	 * Builds a SEVERE ClientException with code 1020 and logs its message as an error at creation,
	 * so each failure is logged once here even when it is later wrapped again. The connection URL
	 * is attached only when the connection exists.
	 */
	protected ClientException createClientException(String errMessage) {
		ctx.logError("FTP Client Exception: " + errMessage);
		ClientException exception = new ClientException (1020, 
				errMessage, Severity.SEVERE);
		if (ftpConnection != null) {
			exception.setConnectionName(ftpConnection.getUrl());
		}
		return exception;
	}
    
    
    
    /*
     * Reads service properties and creates the FTP connection.
     */
    @Override
    protected void doInit()
    {
    	String str;
    	
		try {
		    super.doInit();
		    
		    // check work mode
		    str = ctx.lookupStringProperty(GET_FILE_MODE);
		    // Any value other than the exact string "poll", including "request", switches to
		    // request mode.
		    if (!str.equals("poll")) {
		    	isPollingMode = false;
		    }
		    
		    // check sort rules
		    str = ctx.lookupStringProperty(SORT_FILE_STRATEGY);
		    if (str.equals("ServerDefault")) {
		    	sortStrategy = SortFilesStrategy.SERVER_DEFAULT;
		    }
		    
		    // check local file actions
		    str = ctx.lookupStringProperty(FILE_ACTION);
		    // Only the exact value "saveFile" saves to disk; any other value, such as
		    // "raiseBytesEvent", publishes a BytesEvent instead.
		    if (!str.equals("saveFile")) {
		    	shouldSaveFile = false;		    	
		    }
		    
		    // check if publish event for the downloaded file
		    if (!ctx.existsProperty(RAISE_FILE_EVENT)) {
		    	// Only the presence of this property is checked; the flag appears in toString.
		    	shouldRaiseFileEvent = false;
		    }
		    
		    // raise event on save
		    if (ctx.existsProperty(RAISE_EVENT_ON_SAVE)) {
		    	// Missing optional properties keep the field defaults set at declaration and are
		    	// logged.
		    	raiseEventOnSave = ctx.lookupBooleanProperty(RAISE_EVENT_ON_SAVE);
		    } else {
		    	ctx.logInfo(RAISE_EVENT_ON_SAVE + " property does not exist. "
		    			+ "Use default value: " + raiseEventOnSave);
		    }

		    // overwrite local file
		    if (ctx.existsProperty(OVERWRITE_LOCAL_FILE)) {
		    	overwriteLocalFile = ctx.lookupBooleanProperty(OVERWRITE_LOCAL_FILE);
		    	ctx.logInfo(OVERWRITE_LOCAL_FILE + ": " + overwriteLocalFile);
		    } else {
		    	ctx.logInfo(OVERWRITE_LOCAL_FILE + " property does not exist. "
		    			+ "Use default value: " + overwriteLocalFile);
		    }		    
		    
		    // get local action event id
		    if (ctx.existsProperty(LOCAL_ACTION_EVENT)) {
		    	localActionEventId = ctx.lookupStringProperty(LOCAL_ACTION_EVENT);
		    } else {
		    	ctx.logError(LOCAL_ACTION_EVENT + " property does not exist.");
		    }
		    
		    // get remote file action
		    if (ctx.existsProperty(REMOTE_FILE_ACTION)) {
		    	// An unrecognized value makes valueOf throw IllegalArgumentException, which the
		    	// outer catch turns into a RuntimeException that fails init.
		    	remoteFileAction = RemoteFileAction.valueOf(ctx.lookupStringProperty(REMOTE_FILE_ACTION));
		    } else {
		    	ctx.logError(REMOTE_FILE_ACTION + " property does not exist. "
		    			+ "Use default value: " + remoteFileAction);
		    }
		    
		    // Get the active and passive (when sleeping) polling interval
		    activePollingInterval = ctx.lookupNumericProperty(ACTIVE_POLL_INTERVAL);
		    passivePollingInterval = ctx.lookupNumericProperty(PASSIVE_POLL_INTERVAL);
		    
		    // The passive interval is never allowed below the active one. Example: active 10000
		    // and passive 5000 raise the passive interval to 10000.
		    if (passivePollingInterval < activePollingInterval) {
		    	ctx.logDebug("WARNING: Passive polling interval parameter is less than active polling interval.");
		    	
		    	// Both intervals are read before pollingInterval is set, so the first poll uses
		    	// the clamped passive value.
		    	passivePollingInterval = activePollingInterval;
		    }
		    
			// start in passive mode, will switch to active mode upon connection later if files found
		    pollingInterval = passivePollingInterval;
		    
		    
		    // get file properties
		    remotePath = ctx.lookupStringProperty(REMOTE_FILE);
		    moveToPath = ctx.lookupStringProperty(REMOTE_ACTION_ARG);
		    // The remote path may contain a folder and a file mask; its folder part is reused to
		    // build the full remote file path in download.
		    localPath = ctx.lookupStringProperty(LOCAL_FILE);
		    
		    // get connection to FTP server
            assertPropertyExistAndNotNull(CONNECTION);
            
            // The factory is kept so that destroy can release every connection it created.
            connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            ftpConnection = (FTPConnection) connectionFactory.createConnection();
            
			// toString dereferences connectionFactory and ftpConnection, so it may only run after
			// both are set, as here.
			ctx.logDebug("FTPEventSource initialized: " + toString());
		} catch (Exception e) {
		    // Every init failure, including a missing connection property, surfaces as an
		    // unchecked RuntimeException.
		    throw new RuntimeException(e);
		}    	
    }
    
	@Override
	public void destroy() throws ServiceFrameworkException {

		if (connectionFactory != null) {
			try	{
				connectionFactory.destroyAll();
				// The field is cleared only on success, so the error message below can still print
				// the factory.
				connectionFactory = null;
			} catch(Exception e) {
				ctx.logError(
					"Failed to destroy connection factory '" 
					+ connectionFactory.toString() 
					+ "'. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		}
	}	
    
    
    /**
     * Returns the passive interval after doInit's clamping.
     */
    protected long getPassiveIterationInterval()
    {
    	return passivePollingInterval;
    }
    
    @Override
    public String toString() {
    	// Request mode prints "WAIT" instead of an interval. Like the log call in doInit, this
    	// needs connectionFactory and ftpConnection to be non-null.
    	return ((isPollingMode) ? ( "Active Polling Interval: " 
    			+ pollingInterval + " sec\n" ) : "WAIT" ) 
    		+ "\n remote = " + remotePath 
    		+ "\n local = " + localPath
    		+ "\n moveTo = " + moveToPath
    		+ "\n result = " + ((shouldSaveFile) ? "file" : "bytes-event") 
    		+ "\n remote file action = " + remoteFileAction
    		+ ((shouldRaiseFileEvent) ? ", raise file-event" : "") 
    		+ ", connection: user = " + connectionFactory.getDefaultUser()
    		+ ", host = " + ftpConnection.getHost();
    }

	/**
     * @return build number
     */
    public int getMinorBuild()
    {
        return Version.getBuild();
    }

    /**
     * @return Major version number
     */
    public int getMajorVersion()
    {
        return Version.getMajorVersion();
    }

    /**
     * @return Minor version number
     */
    public int getMinorVersion()
    {
        return Version.getMinorVersion();
    }

    /**
     * @return Full version string
     */
    public String getVersion()
    {
        return Version.getVersionString();
    }
    
    /**
     * Generates SCO for FTPEventSource
     * @return ServiceConfigurationObject
     * @throws Exception if something goes wrong during SCO generation
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
    	SemanticType type;
    	
    	// The semantic type is registered once per type name, so repeated SCO generation does not
    	// add it twice.
    	if (!TypeFactory.existsSemanticType(FTPRequest.class.getSimpleName())) {
    		type = new SemanticType(
    				FTPRequest.class.getSimpleName(), 
    				FTPRequest.class.getName());

    		TypeFactory.addSemanticType(type);
    	}

    	ServiceConfigurationObject sco = ServiceConfigurationFactory
			.createServiceConfiguration(
				RuntimeContext.getInstance(), 
				"prototype", 
				"FTPEventSource", 
				false);

    	sco.setServiceClassName(FTPEventSource.class.getName());
    	sco.setServiceDescription("Polls specified FTP folder or downloads file by request.");
    	sco.setServiceDisplayName("FTP Event Source");
    	sco.setInvokeMode(InvokeMode.ASYNC);

    	// This lookup uses the literal name, which must stay equal to
    	// FTPRequest.class.getSimpleName() for the registered type to be found.
    	type = RuntimeContext.getInstance().getSemanticTypeCache()
			.lookupSemanticType("FTPRequest");

    	// The handler names the method "downloadFile" by string, so renaming that public method
    	// breaks request dispatch.
    	EventHandler handler = new EventHandler(sco,
			    				"downloadFile",
			    				"DownloadByRequestHandler");
    	handler.bindRequestObject("event.ftp.request", type);
    	handler.bindVoidResponseObject("event.ftp.response");
    	sco.addEventHandler(handler);
    	
        ServiceConfigurationProperty prop;
        
        // This literal is the same key as ACTIVE_POLL_INTERVAL, which doInit reads.
        prop = sco.createProperty("active.poll.interval", ServicePropertyType.NUMERIC, null);
        prop.setLabel("Active Polling Interval");
        prop.setDescription("Specifies active FTP site polling interval (when files are available for downoload).");
        prop.setValue(1000);
        sco.addProperty(prop);

        prop = sco.createProperty("passive.poll.interval", ServicePropertyType.NUMERIC, null);
        prop.setLabel("Passive Polling Interval");
        prop.setDescription("Specifies passive FTP site polling interval (when no files are available for downoload).");
        prop.setValue(60000);
        sco.addProperty(prop);
        
        prop = sco.createProperty(PASSIVE_POLL_INTERVAL, ServicePropertyType.NUMERIC, null);
        prop.setLabel("Passive Polling Interval");
        prop.setDescription("Specifies passive FTP site polling interval (when no files are available for downoload).");
        prop.setValue(60000);
        sco.addProperty(prop);          

        prop = sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
        prop.setLabel("FTP Connection Factory");
        prop.setDescription("Specifies FTP connection factory.");
        prop.setValue(new ClientFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty(FILE_ACTION, ServicePropertyType.STRING, null);
        prop.setLabel("File Action");
        prop.setDescription("Specifies action which should be taken on the file once it is downloaded.");
        // These range values must stay in step with doInit, which compares only against
        // "saveFile".
        prop.setRange("saveFile,raiseBytesEvent");
        prop.setValue("raiseBytesEvent");
        sco.addProperty(prop);

        prop = sco.createProperty(GET_FILE_MODE, ServicePropertyType.STRING, null);
        prop.setLabel("Get File Mode");
        prop.setDescription("Specifies whether service need to poll FTP or wait for a download request.");
        // doInit compares only against "poll"; "request" or any other value selects request mode.
        prop.setRange("poll,request");
        prop.setValue("poll");
        sco.addProperty(prop);
        
        prop = sco.createProperty(LOCAL_FILE, ServicePropertyType.STRING, null);
        prop.setLabel("Local File Name");
        prop.setDescription("Specifies name of the file once it is downloaded.");
        prop.setValue("");
        sco.addProperty(prop);
        
        prop = sco.createProperty(REMOTE_FILE, ServicePropertyType.STRING, null);
        prop.setLabel("Remote File Name");
        prop.setDescription("Specifies name (or mask) of the remote file name.");
        prop.setValue("");
        sco.addProperty(prop);
        
        prop = sco.createProperty(REMOTE_FILE_ACTION, ServicePropertyType.STRING, null);
        prop.setLabel("Remote File Action");
        prop.setDescription("Specifies action which should be taken on remote file once download completed.");
        // These values equal the RemoteFileAction constant names, so valueOf in doInit accepts
        // them.
        prop.setRange("none,move,remove");
        prop.setValue("none");
        sco.addProperty(prop);
        
        prop = sco.createProperty(REMOTE_ACTION_ARG, ServicePropertyType.STRING, null);
        prop.setLabel("Remote File Action Argument");
        prop.setDescription("Specifies argument for remote file action (e.g. name of the folder for move action).");
        prop.setValue("");
        sco.addProperty(prop);        
        
        prop = sco.createProperty(SORT_FILE_STRATEGY, ServicePropertyType.STRING, null);
        prop.setLabel("Sort File Strategy");
        prop.setDescription("Specifies sort strategy for remote files.");
        // doInit checks only for "ServerDefault"; "ModificationTime" and any other value fall back
        // to modification-time selection.
        prop.setRange("ServerDefault,ModificationTime");
        prop.setValue("ServerDefault");
        sco.addProperty(prop);
        
        prop = sco.createProperty(RAISE_EVENT_ON_SAVE, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Raise Event On Save");
        prop.setDescription("Raise or not FileEvent when remote file is saved to local destination.");
        prop.setValue(false);
        sco.addProperty(prop);
        
        prop = sco.createProperty(OVERWRITE_LOCAL_FILE, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Overwrite Local File");
        prop.setDescription("Not raise or raise exception if destination file exists.");
        prop.setValue(true);
        sco.addProperty(prop);
        
        prop = sco.createProperty(LOCAL_ACTION_EVENT, ServicePropertyType.STRING, null);
        prop.setLabel("Local Action Event Id");
        prop.setDescription("Specifies event id for local action.");
        prop.setValue("");
        sco.addProperty(prop);        
        
        sco.addException("exception.cli.Interface");
        
        return sco;
    }
}
