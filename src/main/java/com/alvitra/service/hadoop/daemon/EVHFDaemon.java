/*
 * Watches one HDFS folder by polling it and keeps a list of its entries, so that each poll can
 * report files as created, modified or deleted through state change events. doInit reads the
 * configuration, builds the file monitors, opens the client connection and then seeds the
 * snapshot, either from a dataspace collection or from a live listing. After that each
 * doRepeatableServiceLogic call lists the folder, compares it by name with the stored snapshot,
 * runs the matching monitors' file actions on new files, raises events, optionally writes the new
 * listing back to the collection and replaces the snapshot. The connection, the file system
 * handle, the accessor and the snapshot are instance state shared by all these steps, so doInit
 * must finish before polling starts.
 */
package com.alvitra.service.hadoop.daemon;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.fs.client.AbstractFileSystemClientConnection;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A daemon service whose init step prepares the connection and the snapshot and whose repeated
 * step runs one polling cycle. generateSco builds the default configuration that main writes to
 * disk.
 */
public class EVHFDaemon extends AbstractDaemonService {
	public static String SERVICE_NAME = "prototype";
	public static final String SERVICE_TYPE = "EVHFDaemon";
	public static final String EVENT_ID = "event.hdfsFile.StateChange";
	public static final String CONNECTION = "hdfs.connection";
	public static final String ROOT_FOLDER = "root.folder";
	public static final String POLLING_INTERVAL = "polling.interval";
	public static final String PERSISTENT_SNAPSHOT = "persistent.snapshot";
	public static final String DATASPACE_NAME = "dataspace.name";
	public static final String COLLECTION_NAME = "collection.name";
	public static final String RECOVERY_WINDOW = "recovery.window";
	public static final String SORT_STRATEGY = "sort.strategy";
	public static final String MONITORS = "monitors";
	public static final String MONITOR = "monitor";
	public static final String MONITOR_NAME = "monitor.name";
	public static final String MONITOR_PATTERN = "monitor.pattern";
	public static final String MONITOR_ACTION = "monitor.action";
	public static final String MONITOR_ACTION_PARAMETER = "monitor.action.parameter";

	/**
	 * Relative path, so the folder sits under the process working directory. The static block
	 * below creates it once when the class loads.
	 */
	static File HDFS_TEMP_FOLDER = new File(".hdfs");
	
	/**
	 * Picks how getFileList orders a listing before monitors see it. SERVER_DEFAULT keeps the
	 * order the file system returned.
	 */
	enum SortStrategy {
		SERVER_DEFAULT,
		MODIFICATION_TIME
	}
	/**
	 * The action a monitor performs on a matching new file. NONE and a missing action both leave
	 * the file untouched.
	 */
	enum FileAction {
		COPY,
		RENAME,
		MOVE,
		DELETE,
		NONE
	}
	/**
	 * One configured rule: pattern is a regular expression built from the configured file mask and
	 * is matched against the whole file name, and actionParameter is the target folder or name the
	 * action needs.
	 */
	class FileMonitor {
		String name;
		Pattern pattern;
		FileAction action;
		String actionParameter;
	}
	
	// connection to a HDFS file system
	private ClientConnection clientConnection = null;
	// connection factory used to create HDFS connection instance
	private ClientFactory connectionFactory = null;
	// a handle to a particular HDFS file system
	private FileSystem fs = null;
	// root folder for monitoring 
	String rootFolder = null;
	// interval with which we are going to look for files
	long pollingInterval = 60000L;
	// time window which defines which existing files are processed by monitors during the service startup.
	int recoveryWindow = 0;
	/**
	 * Used together with recoveryWindow. A configured value without a unit, such as "30", keeps
	 * SECONDS.
	 */
	TimeUnit recoveryWindowUnit = TimeUnit.SECONDS;	
	// flag that indicates whether file snapshot should be stored on persistent storage 
	boolean persistentSnapshot = false;
	// name of the dataspace used to store the file snapshot 
	String dataspaceName = null;
	// name of the collection used to store the file snapshot 
	String collectionName = null;
	// specifies sorting strategy used to pass files to file monitors
	private SortStrategy sortStrategy = SortStrategy.MODIFICATION_TIME;
	// list of all file monitors
	private List<FileMonitor> monitors = new ArrayList<>();
	
	// file snapshot
	private List<FileInfo> snapshot = null;
	
	/**
	 * Opened by checkSnapshotCollection only when the persistent snapshot is on. initSnapshot and
	 * persistSnapshot skip their dataspace work while it is null, and destroy closes it.
	 */
	DataspaceAccessor accessor = null;
	
	long fileCounter = 0;

	static {
		// Registering the event prototype at class load lets createEvent(EVENT_ID) build MapEvent
		// instances later. A failure is only logged, so the class still loads and any later event
		// creation fails inside sendStateChangeEvent instead.
		try {
			SDOUtils.addEventPrototype("MapEvent", EVENT_ID);
		} catch(Exception error) {
			Trace.logError(EVHFDaemon.class, "Unable to register default event prototypes.");
		}
		if(!HDFS_TEMP_FOLDER.exists()) {
			HDFS_TEMP_FOLDER.mkdir();
		}
	}

	/**
	 * The order of the steps matters: monitors are built before the connection opens, and the
	 * snapshot collection is checked before initSnapshot runs, because initSnapshot reads the
	 * accessor that step opens. Any failure ends up as a RuntimeException, so the service does not
	 * start half configured.
	 */
	@Override
	protected void doInit() {
		try {
			super.doInit();
			// get root folder for monitoring
			rootFolder = ctx.lookupStringProperty(ROOT_FOLDER);
			ctx.logInfo("HDFS Root Folder : " + rootFolder);
			// A null root or "/" becomes the empty string, so paths built as rootFolder + "/" +
			// name start with a single slash, for example "/a.zip" and not "//a.zip".
			if(null == rootFolder || rootFolder.trim().equals("/")) {
				rootFolder = "";
			}
			// get polling interval
			pollingInterval = ctx.lookupNumericProperty(POLLING_INTERVAL);
			ctx.logInfo("Polling Interval : " + pollingInterval);
			// get flag which defines whether snapshot should be stored on persistent storage 
			persistentSnapshot = ctx.lookupBooleanProperty(PERSISTENT_SNAPSHOT);
			ctx.logInfo("Persistent Snapshot : " + persistentSnapshot);
			// if the persistent snapshot should be used
			if(persistentSnapshot) {
				// get name of the dataspace used to store the file snapshot  
				dataspaceName = ctx.lookupStringProperty(DATASPACE_NAME);
				ctx.logInfo("Snapshot Dataspace : " + dataspaceName);
				// get name of the collection used to store the file snapshot 
				collectionName = ctx.lookupStringProperty(COLLECTION_NAME);
				ctx.logInfo("Snapshot Collection : " + collectionName);
			}
			// get time window which defines which existing files are processed by monitors during the service startup.
			String recoveryWindowString = ctx.lookupStringProperty(RECOVERY_WINDOW);
			// An empty value leaves recoveryWindow at 0, and initSnapshot then applies no monitors
			// to files that already exist at startup.
			if(recoveryWindowString.length() > 0) {
				setRecoveryWindow(recoveryWindowString);
				ctx.logInfo("Recovery Window : " + recoveryWindow + " " + recoveryWindowUnit.name());
			}
			// get sorting strategy used by monitors to process existing files
			if(ctx.existsProperty(SORT_STRATEGY)) {
				try {
					// An unknown value throws IllegalArgumentException, and the catch keeps the
					// MODIFICATION_TIME default and logs the value it rejected.
					sortStrategy = SortStrategy.valueOf(ctx.lookupEnumProperty(SORT_STRATEGY));
					ctx.logInfo("File Sort Strategy : " + sortStrategy.name());
				} catch(IllegalArgumentException error) {
					ctx.logError("Invalid sort strategy '" + ctx.lookupEnumProperty(SORT_STRATEGY) + "' specified. Using default '" + sortStrategy.name()  + "'.");
				}
			}
			// get list of all defined monitors
			List<ServiceConfigurationProperty> list = ctx.lookupListProperty(MONITORS);
			Hashtable<String, ServiceConfigurationProperty> table = null;
			for(ServiceConfigurationProperty monitorSCO: list){
				// convert the monitor property to a hashtable of property values
				table = (Hashtable<String, ServiceConfigurationProperty>)monitorSCO.getValue();
				// get name of the monitor
				String monitorName = table.get(MONITOR_NAME) != null ? table.get(MONITOR_NAME).getValue().toString() : "";
				// instantiate pattern which will be matched against names of the existing files
				String monitorPattern = table.get(MONITOR_PATTERN) != null ? table.get(MONITOR_PATTERN).getValue().toString() : "";
				// replace file mask elements with corresponding regular expressions; a dot stays a dot
				monitorPattern = monitorPattern.replaceAll("\\.", "\\\\.");
				// The order of these replacements matters: dots are escaped first, so the dot that
				// ".*" adds stays a wildcard. For example "*.zip" becomes "*\.zip" and then
				// ".*\.zip", and "data?.csv" ends as "data.\.csv".
				monitorPattern = monitorPattern.replaceAll("\\*", ".*");
				monitorPattern = monitorPattern.replaceAll("\\?", ".");
				
				FileAction monitorAction = null;
				try {
					// A monitor without an action gets null here, so it can still match but
					// applyMonitor skips it. A name that is not a FileAction constant stops init
					// with a ServiceConfigurationException.
					monitorAction = table.get(MONITOR_ACTION) != null ? FileAction.valueOf(table.get(MONITOR_ACTION).getValue().toString()) : null;
				} catch(IllegalArgumentException error) {
					throw new ServiceConfigurationException("Invalid file action '" + table.get(MONITOR_ACTION).getValue().toString() + "' is specified for monitor '" + monitorName + ".");
				}
				// get parameter of the action to be applied on files for this monitor
				String monitorActionParameter = table.get(MONITOR_ACTION_PARAMETER) != null ? table.get(MONITOR_ACTION_PARAMETER).getValue().toString() : null;
				// create monitor instance
				FileMonitor monitor = new FileMonitor();
				monitor.name = monitorName;
				// An empty mask compiles to an empty pattern, which with matches() only accepts an
				// empty file name.
				monitor.pattern = Pattern.compile(monitorPattern);
				monitor.action = monitorAction;
				monitor.actionParameter = monitorActionParameter;
				// add monitor to the list
				monitors.add(monitor);
				ctx.logDebug("File monitor '" + monitorName + "' looking for '" + monitorPattern + "' files has been created.");
			}
			// validate connection properties
			assertPropertyExistAndNotNull(CONNECTION);
			// The property is asserted first, so a missing connection fails here with a clear
			// configuration error before any lookup.
			connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
			try {
				Trace.logDebug(this, "Opening up a client connection...");
				// The current context class loader is saved so it can be put back in the finally
				// block after connect.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				ClassLoader systemClassLoaderChain = ctx.getPackageManifestManager().getManifestClassLoader();
				// The connection is created and connected with the manifest class loader as the
				// context loader, so classes that the client resolves through the context loader
				// come from the package manifest.
				Thread.currentThread().setContextClassLoader(systemClassLoaderChain);
				clientConnection = connectionFactory.createConnection();
				Trace.logDebug(this, "Connection created.");
				// attach a StateNotificationEventListener delegate to raise advisory when connection to HDFS system changes its state
				clientConnection.setStateNotificationEventListener(new StateNotificationEventListener(){
	                // Stamps the advisory with this service's type and name before raising it.
	                // Errors are only logged so the connection's notifier thread is not disturbed.
	                public void onEvent(ConnectionStateChangeAdvisory e) {
	                	try {
		                    Trace.logInfo(this, "Connection state changed to " + e.getState() + ", connection name " + e.getConnectionName());
		                    e.setComponentName(ctx.getType() + "." + ctx.getName());
		                    ctx.raiseAdvisory(e);
	                	} catch(Exception error){
	                    	Trace.logError(this, "Directory table collection error in raiseAdvisory(): " + error.getMessage());
	                	}
	                }
				});

				// Client failures reported asynchronously are only logged at info level. They do
				// not change the service state.
				clientConnection.setExceptionEventListener(new ExceptionEventListener(){
					public void onEvent(ClientException e) {
						Trace.logInfo(this, "Client Connection Failure: " + e.getMessage());
					}
				});
				try {
					// the following code will attempt to connect to the target HDFS site
					clientConnection.connect();
				}finally{
					// Restores the saved loader whether connect succeeds or throws.
					Thread.currentThread().setContextClassLoader(loader);
				}

				// wait for connection to open
				int counter = 0;
				// Waits at most 50 × 100 ms, about five seconds, for the state to become OPEN.
				// After that it carries on even if the connection is still not open.
				while(clientConnection.getState() != ConnectionState.OPEN && counter < 50) {
					Thread.sleep(100);
					counter++;
				}
				// get actual reference to the FileSystem instance
				fs = ((AbstractFileSystemClientConnection)clientConnection).getFileSystem();
			} catch (Throwable t) {
				Trace.logException(this, t, true);
				// Every throwable from the connection setup is rewrapped as a DataspaceException
				// carrying only the message, and the outer catch turns it into a RuntimeException.
				throw new DataspaceException(t.getMessage());
			}
			// if persistent snapshot should be used 
			if(persistentSnapshot) {
				// obtain reference on TSpace instance
				checkSnapshotCollection();						
			}
			// Runs in both modes. With the persistent snapshot on, it loads the stored rows
			// instead of listing the folder.
			initSnapshot();
		} catch(Exception error) {
			Trace.logError(this, "Failed to initialize service. " + error.getMessage());
			throw new RuntimeException(error);
		}
	}
	
	/**
	 * Releases the resources in reverse order of dependency: accessor, file system, then
	 * connection. Close and disconnect errors are ignored so that super.destroy always runs, and
	 * each field is nulled so that a repeated call does nothing.
	 */
	@Override
	public void destroy() throws ServiceFrameworkException {
		if(accessor != null) {
			accessor.close();
			accessor = null;
		}
		if(fs != null) {
			try {
				fs.close();
			} catch (IOException e) {
			}
			fs = null;
		}
		if(clientConnection != null) {
			try {
				clientConnection.disconnect();
			} catch (ClientException e) {
			}
			clientConnection = null;
		}
		super.destroy();
	}
	
	/**
	 * Ensures the dataspace exists, creating a TSPACE one when it is missing, then opens the
	 * accessor and creates the snapshot table if it is absent. FileName is the primary key, so the
	 * table holds at most one row per name.
	 */
	private void checkSnapshotCollection() throws Exception {
		DataspaceManager manager = RuntimeContext.getInstance().getDataspaceManager();
		if(!manager.existsDataspace(dataspaceName)) {
			manager.createDataspace(DataspaceType.TSPACE, dataspaceName, EventScope.OBSERVABLE);
		}
		// Both a null accessor and an unavailable one count as failure and stop init.
		accessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, dataspaceName);
		if(accessor == null || !accessor.isAvailable()) {
			throw new com.alvitra.repository.IllegalStateException("Unable to open accessor to dataspace with snapshot.");
		} else {
			// initialize snapshot collection
			SLResponse response = accessor.invokeLanguageRequest(
											  "create persistent table if not exists [" + collectionName + "] ("
											+ "   FileName string, "
											+ "IsDirectory boolean, "
											+ "ModifiedDate sqldate, "
											+ "primary key(FileName)"
											+ ") ");
			// A null response is treated like an error response, so init stops without a usable
			// table.
			if(response == null || !response.isOK()) {
				throw new com.alvitra.repository.IllegalStateException("Unable to initialize snapshot collection.");
			}
		}
	}
	
	/**
	 * Parses values such as "1 MINUTES": group 1 takes the leading digits and group 2 the unit
	 * word that follows. "1 MINUTES" gives recoveryWindow 1 with TimeUnit.MINUTES.
	 */
	private void setRecoveryWindow(String recoveryWindow) throws ServiceConfigurationException {
		Pattern pattern = Pattern.compile("(\\d*)\\s*(\\w*)");
		Matcher matcher = pattern.matcher(recoveryWindow);
		String unit = null;
		if(matcher.find()) {
			// When the text does not begin with a digit, group 1 is empty and Integer.valueOf
			// throws NumberFormatException, which doInit turns into a failed start.
			this.recoveryWindow = Integer.valueOf(matcher.group(1));
			unit = matcher.group(2);
			// a bare number keeps the default time unit
			if(unit.length() > 0) {
				try {
					// The unit is upper-cased, so "minutes" works too. Any TimeUnit constant name
					// is accepted here.
					recoveryWindowUnit = TimeUnit.valueOf(unit.toUpperCase());
				} catch(IllegalArgumentException error) {
					throw new ServiceConfigurationException("Unsupported recovery window time unit specified : " + unit + ".");
				}
			}
		} else {
			this.recoveryWindow = Integer.valueOf(recoveryWindow.trim());
		}
	}
	
	/**
	 * Returns the root folder listing, sorted oldest first when MODIFICATION_TIME is chosen. Any
	 * listing failure becomes a ClientException tagged "[HDFS LIST]", and a null listing is passed
	 * back unsorted.
	 */
	private List<FileInfo> getFileList() throws ClientException {
		List<FileInfo> list = null;
		try {
			list = fs.list(rootFolder);
		} catch (Exception error) {
			throw createClientException("[HDFS LIST] " + error.getMessage());
		}
		// The list is sorted in place, so the caller's snapshot keeps this order.
		if(list != null && sortStrategy == SortStrategy.MODIFICATION_TIME) {
			Collections.sort(list, new Comparator<FileInfo>() {
				public int compare(FileInfo o1, FileInfo o2) {
					// An entry with a null value or a -1 modification time sorts ahead of entries
					// with known times, which then go in ascending order. For example times 300,
					// -1 and 100 end up as -1, 100, 300.
					if(o1 != null && o1.getModificationTime() != -1) {
						if(o2 != null && o2.getModificationTime() != -1) {
							return new Date(o1.getModificationTime()).compareTo(new Date(o2.getModificationTime()));
						} else {
							return 1;
						}
					} else {
						return -1;
					}
				}				
			});
		} 
		// Can be null when the file system returns no list, and every caller checks for that.
		return list;
	}
	
	/**
	 * One polling cycle. Failures are raised as exception events and not thrown, and the finally
	 * block always sleeps for pollingInterval, so an error still waits a full interval before the
	 * next try.
	 */
	@Override
	protected void doRepeatableServiceLogic() {
		ctx.logDebug("Scanning remote folder '" + rootFolder + "' for any changes...");
		try {
			// With no snapshot, because init failed or a sleep was interrupted, the cycle does
			// nothing but the sleep in the finally block.
			if(snapshot == null) {
			} else {
				// reopen the connection that initSnapshot released (a no-op while open)
				clientConnection.connect();
				// get list of files from the server
				List<FileInfo> currentSnapshot = getFileList();
				// make sure the list is not null
				if(currentSnapshot == null) {
					// The stored snapshot is kept, so the next cycle compares against the same
					// baseline.
					ctx.logDebug("Unable to retrieve file list from the server.");
				} else {
					// compare current snapshot with the previous one and send events for new and modified files
					for(FileInfo fi: currentSnapshot) {
						// filter out special files representing current folder and parent folder
						if(!fi.getName().equals(".") && !fi.getName().equals("..")) {
							// if the file is not in the snapshot - it is a new file
							if(!isSnapshotContainsFile(snapshot, fi)) {
								// apply monitors
								applyMonitor(fi);
								// send notification for the new file
								sendStateChangeEvent(fi, FileState.CREATED);
							} else {
								// compare entry in the snapshot with the current item  
								int index = snapshot.indexOf(fi);
								// indexOf goes by FileInfo.equals and not by name, so this guard
								// skips the modification check when it finds no entry.
								if(index >= 0) {
									FileInfo oldEntry = snapshot.get(index);
									// Both times must be positive and differ. A zero or -1 time on
									// either side never yields a MODIFIED event, which covers
									// entries loaded from the collection without a usable time.
									if(oldEntry.getModificationTime() > 0 && fi.getModificationTime() > 0 && oldEntry.getModificationTime() != fi.getModificationTime()) {
										sendStateChangeEvent(fi, FileState.MODIFIED);
									}								
								}
							}
						}
					}
					// compare previous snapshot with the current one and send events for files that no longer exist
					for(FileInfo fi: snapshot) {
						// if the file from the previous snapshot is missing - it is a deleted file
						if(!isSnapshotContainsFile(currentSnapshot, fi)) {
							// send notification for the deleted file
							sendStateChangeEvent(fi, FileState.DELETED);
						}
					}
					// if persistent snapshot should be used then make sure the underlying collection is in sync with the current snapshot
					if(persistentSnapshot) {
						// Written before the in-memory swap, so the stored collection and the new
						// baseline describe the same listing.
						persistSnapshot(currentSnapshot);
					}
					// finally store the updated snapshot 
					snapshot = currentSnapshot;
				}					
			}
		} catch (ClientException error) {
			// ClientExceptions are raised as they are. Any other exception is wrapped with a
			// "Download failed" message.
			raiseException(error);
		} catch (Exception error){
			raiseException(createClientException("Download failed: " + error.getMessage()));
		} finally {
			// wait for the next polling cycle
			try {
				// The sleep sets the polling pace. getPassiveIterationInterval reports the same
				// value.
				Thread.sleep(pollingInterval);
			} catch (InterruptedException error) {
				// An interrupt clears activated and drops the snapshot, so any later cycle only
				// sleeps until a new snapshot exists.
				activated = false;
				snapshot = null;
				Trace.logDebug(this,"HDFS polling interrupt: " + error.getMessage());
			}
		}
	}
	
	/**
	 * Runs every monitor whose pattern matches the whole file name, in configuration order, so one
	 * file can be acted on by several monitors. Each action's failure is logged and does not stop
	 * the monitors after it.
	 */
	private void applyMonitor(FileInfo fi) {
		for(FileMonitor monitor: monitors) {
			Matcher matcher = monitor.pattern.matcher(fi.getName());
			// if filter matches the whole name of current file and the monitor has an action
			if(matcher.matches() && monitor.action != null) {
				// A target that does not start with "/" is resolved under rootFolder. With root ""
				// and parameter "done", a.zip is copied or moved to "/done/a.zip", while RENAME
				// uses "/done" itself as the new path.
				switch(monitor.action) {
					case COPY: {
						try {
							String targetDir = monitor.actionParameter;
							if(null != targetDir && !targetDir.trim().startsWith("/")) {
								targetDir = rootFolder + "/" + targetDir;
							}
							ctx.logDebug("Copying new file '" + fi.getName() + "' to '" + targetDir +"'...");
							File tempFile = new File(HDFS_TEMP_FOLDER, "TEMP_HDFS_FILE_" + System.currentTimeMillis() + "_" + ++fileCounter + ".TMP");
							try {
								// The copy is done by the file system client, with the source and
								// target both given as HDFS paths.
								fs.copy(rootFolder + "/" + fi.getName(), targetDir + "/" + fi.getName());
							} finally {
								if(tempFile != null && tempFile.exists()) {
									tempFile.delete();
									tempFile = null;
								}
							}
							ctx.logDebug("File '" + fi.getName() + "' has been copied.");
						} catch (Exception error) {
							ctx.logError("Failed to copy file '" + fi.getName() + "'. " + error.getMessage());
						}
						break;
					}
					case MOVE:{
						try {
							String targetDir = monitor.actionParameter;
							if(null != targetDir && !targetDir.trim().startsWith("/")) {
								targetDir = rootFolder + "/" + targetDir;
							}
							ctx.logDebug("Moving new file '" + fi.getName() + "' to '" + targetDir + "'...");
							// MOVE keeps the file name and changes only the folder, which is what
							// sets it apart from RENAME below.
							fs.rename(rootFolder + "/" + fi.getName(), targetDir + "/" + fi.getName());
							ctx.logDebug("File '" + fi.getName() + "' has been moved to '" + targetDir +"'.");
						} catch (Exception error) {
							ctx.logError("Failed to move file '" + fi.getName() + "'. " + error.getMessage());
						}
						break;
					}
					case DELETE: {
						try {
							ctx.logDebug("Deleting file '" + fi.getName() + "'...");
							// The second argument is passed as false to the file system's delete.
							fs.delete(rootFolder + "/" + fi.getName(), false);
							ctx.logDebug("File '" + fi.getName() + "' has been deleted.");
						} catch (Exception error) {
							ctx.logError("Failed to delete file '" + fi.getName() + "'. " + error.getMessage());
						}
						break;
					}
					case RENAME: {
						try {
							String targetDir = monitor.actionParameter;
							if(null != targetDir && !targetDir.trim().startsWith("/")) {
								targetDir = rootFolder + "/" + targetDir;
							}
							ctx.logDebug("Renaming new file '" + fi.getName() + "' to '" + targetDir + "'...");
							// Unlike MOVE, the target here is the complete new path, so the file
							// takes the name given in the parameter.
							fs.rename(rootFolder + "/" + fi.getName(), targetDir);
							ctx.logDebug("File '" + fi.getName() + "' has been renamed.");
						} catch (Exception error) {
							ctx.logError("Failed to rename file '" + fi.getName() + "'. " + error.getMessage());
						}
						break;
					}
					case NONE: {
						break;
					}
					default: {
						ctx.logError("Unsupported file action '" + monitor.action.name() + "'.");
					}
				}
			}
		}
	}
	
	/**
	 * Seeds the baseline that the first poll compares against. In persistent mode it comes from
	 * the collection and no monitors run, so files added while the service was stopped show up as
	 * new on the first poll. Otherwise it comes from a live listing, and monitors run only on
	 * files inside the recovery window, with no events raised.
	 */
	private void initSnapshot() {
		// Needs the accessor, which only exists when checkSnapshotCollection succeeded during
		// init.
		if(persistentSnapshot && accessor != null) {
			ctx.logDebug("Initializing HDFS folder snapshot from dataspace collection...");
			try {
				// Filled in a separate list so that a failure partway through leaves snapshot null
				// and not half loaded.
				List<FileInfo> tempSnapshot = new ArrayList<>();
				SLResponse response = accessor.invokeLanguageRequest("select FileName, IsDirectory,ModifiedDate from [" + collectionName + "]");
				if(response != null && response.isOK() && response.getRowSet() != null) {
					FileInfo entry = null;
					RowSet rowSet = response.getRowSet();
					// Rewinds the row set so the loop reads it from the first row.
					rowSet.beforeFirst();
					while(rowSet.next()) {
						String fileName = rowSet.getString(1);
						boolean isDirectory = rowSet.getBoolean(2);
						Date modifiedDate = rowSet.getDate(3);
						// Each entry is rebuilt from the three stored columns only: name,
						// directory flag and modification time. The other FileInfo fields get zero
						// or null.
						entry = new FileInfo(fileName, null, 0, isDirectory, 0, modifiedDate.getTime(), 0, null, null, null, null, 0, (short)0);
						tempSnapshot.add(entry);
					}
				} else {
					// A null, failed or row-less response is treated as an error, which the catch
					// below raises as an exception event.
					throw new com.alvitra.repository.IllegalStateException("Unable to load snapshot from dataspace collection. " + (response != null && response.getText() != null ? response.getText() : ""));
				}
				// consider the snapshot ready
				snapshot = tempSnapshot;
			} catch(Exception error) {
				raiseException(createClientException("Unable to init HDFS folder snapshot : " + error.getMessage()));
			}
		} else {
			ctx.logDebug("Initializing HDFS folder snapshot from HDFS server...");
			Date dateLimit = null;
			// A zero window leaves dateLimit null, so the loop below applies no monitor to
			// existing files.
			if(recoveryWindow > 0) {
				// compute the start of the recovery window
				dateLimit = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateLimit);
				// Moves back from now by the window. With "1 MINUTES" at 12:00:00 the limit is
				// 11:59:00, and a file modified at 11:59:30 is processed.
				switch(recoveryWindowUnit) {
					case SECONDS: {
						calendar.add(Calendar.SECOND, -recoveryWindow);
						break;
					}
					case MINUTES: {
						calendar.add(Calendar.MINUTE, -recoveryWindow);
						break;
					}
					case HOURS: {
						calendar.add(Calendar.HOUR_OF_DAY, -recoveryWindow);
						break;
					}
					case DAYS: {
						calendar.add(Calendar.DAY_OF_MONTH, -recoveryWindow);
						break;
					}
					// Units other than SECONDS to DAYS change nothing here, so the limit stays at
					// the current time.
					default: {
					}
				}
				dateLimit = calendar.getTime();
			}
			try {
				try {
					try {
						Trace.logDebug(this, "Accessing HDFS site '" + clientConnection.getName() + "' ..");
						// Connects just for this listing. The finally block below disconnects
						// again, and each polling cycle reconnects.
						clientConnection.connect();
						Trace.logDebug(this, "Connected.");
					} catch (Exception error) {
						throw createClientException("[HDFS OPEN] " + error.getMessage());
					}
					List<FileInfo> list = getFileList();
					if(list == null) {
						// Returning here skips the suspect state check at the end of the method,
						// though the finally block still disconnects.
						return;
					} else {
						for(FileInfo fi: list) {
							// apply monitors to files modified within the recovery window
							if(dateLimit != null && fi.getModificationTime() != -1 && new Date(fi.getModificationTime()).after(dateLimit)) {
								// A file with an unknown time (-1) is never processed here,
								// whatever the window.
								applyMonitor(fi);
							}
						}
						// consider the snapshot ready
						snapshot = list;
					}
				} catch(ClientException error) {
					raiseException(error);
				} catch(Exception error) {
					raiseException(createClientException("Unable to init HDFS folder snapshot : " + error.getMessage()));									
				}
			} finally {
				// immediately release the connection 
				try {
					// Disconnects only when the connection is OPEN, so a failed connect is not
					// followed by a disconnect call.
					if (clientConnection.getState() == ConnectionState.OPEN){
						clientConnection.disconnect();
					}
				} catch(ClientException error) {
					Trace.logError(this, "HDFS disconnect failed: " + error.getMessage());
				}
			}			
		}
		// Both branches above leave snapshot null when they fail, and that marks the service
		// suspect instead of stopping it.
		if(snapshot != null) {
			ctx.logDebug("File snapshot initialized.");
		} else {
			ctx.logDebug("Unable to initialize file snapshot.");
			// Polling still runs, but each cycle only sleeps while the snapshot stays null.
			ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), "Unable to inialize HDFS folder snapshot.");
		}
	}
	
	/**
	 * Matches by name alone, with a linear scan, so the cost of a poll grows with the product of
	 * the two list sizes.
	 */
	private boolean isSnapshotContainsFile(List<FileInfo> snapshot, FileInfo fi) {
		for(FileInfo info: snapshot) {
			// check file name 
			if(info.getName().equals(fi.getName())) {
				return true;
			}
		}
		return false;
	}

	private void persistSnapshot(List<FileInfo> snapshot) {
		// The collection is written only while the accessor is open and available. Otherwise the
		// stored rows stay as they were and the next start reads the older listing.
		if(accessor != null && accessor.isAvailable()) {
			ctx.logDebug("Storing the new file snapshot to underlying collection...");
			boolean commit = true;
			try {
				// Auto-commit is turned off so that the truncate and all the inserts commit or
				// roll back together, and a failure never leaves the collection empty or partly
				// filled.
				accessor.setAutoCommit(false);
				// clean out the collection 
				SLResponse response = accessor.invokeLanguageRequest("truncate collection [" + collectionName + "]");
				// A failed truncate returns early, and the finally block still rolls back and
				// turns auto-commit back on.
				if(!response.isOK()) {
					commit = false;
					return;
				}
				for(FileInfo entry: snapshot) {
					// The values are bound as parameters. The modification time is stored as a
					// Date built from the raw millisecond value.
					accessor.executeQuery(
									  "insert into [" + collectionName + "]"
									+ "   (FileName, IsDirectory, ModifiedDate) "
									+ "values(?,?,?) "
									, new Object[]{
											entry.getName(), 
											entry.isDirectory(),
											new Date(entry.getModificationTime())});
				}
			} catch(Exception error) {
				commit = false;
			} finally {
				try {
					// Rolls back on any failure, and in both cases turns auto-commit back on so
					// later accessor calls commit as usual.
					if(commit) {
						accessor.commit();
					} else {
						accessor.rollback();
					}
					accessor.setAutoCommit(true);
				} catch(Exception error) {
					ctx.logError("Unable to store file snapshot. " + error.getMessage());
				}
			}
			ctx.logDebug("File snapshot synchronized with dataspace collection.");
		}
	}
	
	/**
	 * Builds a MapEvent holding the file's name, its new state, its size, block size and
	 * replication, and raises it. Failures are logged and swallowed, so a cycle goes on with the
	 * remaining files.
	 */
	private void sendStateChangeEvent(FileInfo fi, FileState state) {
		try {
			// The cast to MapEvent relies on the prototype registered in the static block under
			// EVENT_ID.
			MapEvent event = (MapEvent) EventDatagramFactory.getInstance().createEvent(EVENT_ID);
			event.setString("FileName", fi.getName());
			event.setString("FileState", state.name());
			event.setLong("FileSize", fi.getSize());
			event.setLong("BlockSize", fi.getBlockSize());
			event.setShort("Replication", fi.getReplication());

			ctx.raiseEvent(event, 0);
		} catch(Exception error) {
			ctx.logError("Failed to send file state change event. " + error.getMessage());
		}
	}	
	
	/**
	 * Raises the given exception event, logging any dispatch failure.
	 * 
	 * @param exception the exception event to raise
	 */
	private void raiseException(ExceptionEventDatagram exception) {
		// A failed dispatch is only logged, so callers such as the polling cycle never see an
		// exception from this step.
		try {
			ctx.raiseException(exception);
		} catch(Exception inner) {
			ctx.logError("Event dispatch exception: " + inner.getMessage() + " for SQL Error: " + exception.getErrorMessage());
		}
	}

	/**
	 * Logs the message and wraps it in a SEVERE ClientException, adding the connection name when a
	 * connection exists. Callers either throw it or pass it to raiseException.
	 */
	protected ClientException createClientException(String error) {			
		ctx.logError("HDFS Client Exception: " + error);
		ClientException e = new ClientException(1027,
				error, Severity.SEVERE);
		if (clientConnection != null){
			e.setConnectionName(clientConnection.getName());
		}	
		return e;
	}

	/**
	 * Tied to the same configured polling interval that doRepeatableServiceLogic sleeps on.
	 */
	protected long getPassiveIterationInterval() {
		return pollingInterval;
	}

	public int getMajorVersion() {
		return Version.getMajorVersion();
	}

	public int getMinorVersion() {
		return Version.getMinorVersion();
	}
	
	public int getMinorBuild() {
		return Version.getBuild();
	}
	
	public String getVersion() {
		return Version.getVersionString();
	}

	/**
	 * Builds the default configuration for this service type: one property per constant, each with
	 * a default value, plus a monitor list holding a single monitor table as a template. doInit
	 * reads the same property names back.
	 */
	public static ServiceConfigurationObject generateSco() throws Exception{
		
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", SERVICE_TYPE, false);
		sco.setServiceClassName(EVHFDaemon.class.getName());
		sco.setServiceDescription("Polls the specified HDFS folder and checks for new files."); 	
		sco.setServiceDisplayName("Event HDFS System Daemon");
		sco.setInvokeMode(InvokeMode.ASYNC);	
						
		ServiceConfigurationProperty prop = sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
		prop.setLabel("HDFS Connection");
		prop.setDescription("Specifies HDFS connection configuration.");
		// The default connection value names a client factory, which doInit looks up and uses to
		// create the connection.
		prop.setValue(new ClientFactoryPropertyValue("TestConnection", "clientConnection"));		
		sco.addProperty(prop);
		
		prop = sco.createProperty(ROOT_FOLDER, ServicePropertyType.STRING, null);
		prop.setLabel("Root Folder");
		prop.setDescription("Specifies root HDFS folder.");
		prop.setValue("");		
		sco.addProperty(prop);

		prop = sco.createProperty(POLLING_INTERVAL, ServicePropertyType.NUMERIC, null);
		prop.setLabel("Polling Interval");
		prop.setDescription("Specifies polling interval.");
		// The default is 60 * 1000 = 60000 ms, one minute, the same as the field default.
		prop.setValue(60 * 1000L);		
		sco.addProperty(prop);
		
		prop = sco.createProperty(PERSISTENT_SNAPSHOT, ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Persistent Snapshot");
		prop.setDescription("Specifies whether snapshot should be persistent.");
		// Defaults to true, so a service created from this prototype also needs a dataspace name
		// and a collection name to start.
		prop.setValue(true);		
		sco.addProperty(prop);

		prop = sco.createProperty(DATASPACE_NAME, ServicePropertyType.STRING, null);
		prop.setLabel("Dataspace Name");
		prop.setDescription("Specifies name of the dataspace to store snapshot.");
		prop.setValue("");		
		sco.addProperty(prop);

		prop = sco.createProperty(COLLECTION_NAME, ServicePropertyType.STRING, null);
		prop.setLabel("Collection Name");
		prop.setDescription("Specifies name of the collection to store snapshot.");
		prop.setValue("");		
		sco.addProperty(prop);
		
		prop = sco.createProperty(RECOVERY_WINDOW, ServicePropertyType.STRING, null);
		prop.setLabel("Recovery Window");
		prop.setDescription("Specifies which existing files should be processed during the service start.");
		// Written in the "<number> <unit>" form that setRecoveryWindow parses.
		prop.setValue("1 MINUTES");		
		sco.addProperty(prop);

		prop = sco.createProperty(SORT_STRATEGY, ServicePropertyType.ENUMERATION, null);
		prop.setLabel("File Sort Strategy");
		prop.setDescription("Specifies sort strategy for the files to be processed by monitors.");
		// The range lists the SortStrategy names, which doInit turns back into constants through
		// valueOf.
		prop.setRange(SortStrategy.MODIFICATION_TIME.name() + "," + SortStrategy.SERVER_DEFAULT.name());
		prop.setValue(SortStrategy.MODIFICATION_TIME.name());		
		sco.addProperty(prop);

		// doInit reads this list and casts each element's value to a Hashtable of child properties
		// keyed by property name.
		ServiceConfigurationProperty monitors = sco.createProperty(MONITORS, ServicePropertyType.LIST, null);
		monitors.setLabel("Monitors");
		monitors.setDescription("Contains list of all monitors.");
		sco.addProperty(monitors);

		// A TABLE property whose value is a Hashtable. The child properties below are put into
		// that Hashtable under their names, which is how doInit finds them.
		ServiceConfigurationProperty monitor = sco.createProperty(MONITOR, ServicePropertyType.TABLE, null);
		monitor.setLabel("Monitor");
		monitor.setDescription("Contains configuration of a monitor.");
		// add the monitor property to the list template
		((List<ServiceConfigurationProperty>)monitors.getValue()).add(monitor);
		// configure children of the table monitor
		Hashtable<String, ServiceConfigurationProperty> monitorConfig = (Hashtable<String, ServiceConfigurationProperty>) monitor.getValue();
		prop = sco.createProperty(MONITOR_NAME, ServicePropertyType.STRING, null);
		prop.setLabel("Monitor Name");
		prop.setDescription("Specifies name of the monitor.");
		prop.setValue("TestMonitor");		
		monitorConfig.put(prop.getName(), prop);
		
		prop = sco.createProperty(MONITOR_PATTERN, ServicePropertyType.STRING, null);
		prop.setLabel("Monitor Pattern");
		prop.setDescription("Specifies pattern for the files which this monitor is supposed to process.");
		// After doInit converts the mask, this default becomes ".*\.zip": every name ending in ".zip".
		prop.setValue("*.zip");		
		monitorConfig.put(prop.getName(), prop);
		
		prop = sco.createProperty(MONITOR_ACTION, ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Monitor Action");
		prop.setDescription("Specifies action which should be applied on matched file.");
		prop.setRange(	  FileAction.COPY.name() 
						+ "," + FileAction.MOVE.name() 
						+ "," + FileAction.DELETE.name() 
						+ "," + FileAction.RENAME.name() 
						+ "," + FileAction.NONE.name());
		// The range and the default use FileAction names, which doInit parses back with
		// FileAction.valueOf.
		prop.setValue(FileAction.COPY.name());		
		monitorConfig.put(prop.getName(), prop);
		
		prop = sco.createProperty(MONITOR_ACTION_PARAMETER, ServicePropertyType.STRING, null);
		prop.setLabel("Monitor Action Parameter");
		prop.setDescription("Specifies additional parameter for file action (if necessary).");
		prop.setValue("InboundFolder");		
		monitorConfig.put(prop.getName(), prop);
		// end of reconfiguring the monitors property

		sco.addActionableEvent(EVENT_ID);
		// Declares the exception type the service can raise, next to the state change event
		// declared just before it.
		sco.addException("exception.cli.Interface");

		return sco;
	}
	
	/**
	 * Writes the generated configuration as serialized XML to EVHFDaemon.prototype.sco in the
	 * current directory.
	 */
	public static void main(String[] args) throws Exception {
		XSerializer serializer = RuntimeContext.getInstance().getXSerializer();
		FileIOUtils.putFile(".", "EVHFDaemon.prototype.sco", serializer.serialize(EVHFDaemon.generateSco()).getBytes());
	}
}
