package com.alvitra.service.ftp.daemon;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.ftp.client.FTPConnection;
import com.alvitra.lib.ftp.client.FileEntry;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The daemon polls an FTP folder and generates events when files are added, updated or deleted.
 * <p>
 * FTP folder is scanned on a cyclical basis checking to see if new files have been added to the repository.
 * The time interval between these scans is known as the polling interval and is specified using a property.
 * <p>
 * New files are detected based on the comparison of the current list of files in the folder to the previous list of files.
 * If the modification time of the file changes, the file is considered updated.
 * <p>
 * The files in the folder being scanned are exposed by the service in the following ways:
 * <ul>
 * <li>Generates an event for each new, updated or deleted file in the specified FTP folder.
 * <li>Utilizes a snapshot to track changes to files in an FTP folder.
 * </ul>
 * <p>
 * <b>Service Event</b>
 * <p>
 * The FTP daemon produces a map event each time a file is added to, modified in or deleted from the specified FTP folder.
 * <p>
 * The format of the event which the daemon produces is specified by the <b>event.ftpFile.StateChange</b> event
 * prototype which is packaged with the daemon class.
 * <p>
 * <b>Snapshot</b>
 * <p>
 * The service snapshot is a set of records, describing all files in the monitored FTP folder.
 * Each record contains file name, directory flag and modification time.
 * Snapshot can be stored in dataspace collection or in memory, depending on the <b>persistent.snapshot</b> property.
 * <p>
 * The snapshot depicts the current state of the specified FTP folder.
 * It is used to determine whether a new file has been added to or updated in the FTP folder.
 * <p>
 * The snapshot persistence can be disabled.
 * In this case new snapshot will be initialized every time the service is configured or enabled.
 * In this case by default service will start processing files since current moment.
 * However there is an option to use <b>recovery window</b> property so as service could index some files on initialization.
 * <p>
 * The backward recovery window is a time window measured from the current point in time, back in time, during which files
 * should be processed.  A file can be actually processed by service (or not) depending on its modification time and recovery request window.
 * For example if the window size is 30 MINUTES, then during initialization service will apply monitors to all files, which were modified in last 30 minutes,
 * and then start process files in different way: only those which were added during service processing time.
 * <p>
 * <b>File Monitor</b>
 * <p>
 * A file monitor is configuration combining file name filter and an action.
 * All files which match the specified filter will be treated in accordance with the action applied (on each processing iteration).
 * <p>
 * <b>File Name Filter</b>
 * <p>
 * The file name filter is used by the monitor to select files which are supposed to be processed by the specified action.
 * JAVA regexp pattern is used for the configuration of the filter.
 * Basic wild-card patterns are supported by the monitor, but the monitor will automatically convert them into regexp patterns.
 */
public class EVFTPDaemon extends AbstractDaemonService
{


    /**
     * Order in which new files are handed to monitors.
     */
    enum SortStrategy
    {
        SERVER_DEFAULT, MODIFICATION_TIME
    }

    enum FileAction
    {COPY, RENAME, MOVE, DELETE}

    ;

    // folder name which will be used to create temporary files
    static File FTP_TEMP_FOLDER = new File(".ftp");

    // static block registers default event prototypes
    static
    {
        try
        {
            SDOUtils.addEventPrototype("MapEvent", EVFTPDaemon.EVENT_ID);
        } catch (Exception error)
        {
            Trace.logError(EVFTPDaemon.class, "Unable to register default event prototypes.");
        }
        // Relative to the working directory and shared by all instances. It holds COPY temp files.
        if (!FTP_TEMP_FOLDER.exists())
            FTP_TEMP_FOLDER.mkdir();
    }


    // =====================================================
    // SERVICE CONFIGURATION PROPERTIES
    // =====================================================

    // properties must match to ones in SCO
    public static String SERVICE_NAME = "prototype";
    public static final String SERVICE_TYPE = "EVFTPDaemon";

    public static final String EVENT_ID = "event.ftpFile.StateChange";
    public static final String CONNECTION = "ftp.connection";
    public static final String ROOT_FOLDER = "root.folder";
    public static final String POLLING_INTERVAL = "polling.interval";
    public static final String PERSISTENT_SNAPSHOT = "persistent.snapshot";
    public static final String DATASPACE_NAME = "dataspace.name";
    public static final String COLLECTION_NAME = "collection.name";
    public static final String RECOVERY_WINDOW = "recovery.window";
    public static final String SORT_STRATEGY = "sort.strategy";
    public static final String USE_MDTM = "use.mdtm";
    public static final String MONITORS = "monitors";
    public static final String MONITOR = "monitor";
    public static final String MONITOR_NAME = "monitor.name";
    public static final String MONITOR_PATTERN = "monitor.pattern";
    public static final String MONITOR_ACTION = "monitor.action";
    public static final String MONITOR_ACTION_PARAMETER = "monitor.action.parameter";

    private FTPConnection ftpConnection = null;
    private ClientFactory connectionFactory = null;
    String rootFolder = null;
    /**
     * 60000 ms is one minute. doInit overwrites it from configuration.
     */
    long pollingInterval = 60000;
    int recoveryWindow = 0;
    TimeUnit recoveryWindowUnit = TimeUnit.SECONDS;
    boolean persistentSnapshot = false;
    String dataspaceName = null;
    String collectionName = null;
    private SortStrategy sortStrategy = SortStrategy.MODIFICATION_TIME;
    private boolean useMdtm = false;
    private List<FileMonitor> monitors = new ArrayList<FileMonitor>();
    /**
     * Keyed by file name. It is null until initSnapshot succeeds and after a polling interrupt.
     */
    private TreeMap<String, FileEntry> snapshot = null;
    DataspaceAccessor accessor = null;
    private boolean needToCloseAccessor = false;
    /**
     * Used only to keep temp file names distinct within one instance.
     */
    long fileCounter = 0;


    @Override
    // initialize service
    protected void doInit()
    {
        try
        {
            super.doInit();

            // read root folder
            rootFolder = ctx.lookupStringProperty(ROOT_FOLDER);
            ctx.logInfo("FTP Root Folder : " + rootFolder);
            // No value becomes ".", the login folder, which is listed and acted on. "/" becomes "",
            // so "/" is listed and paths built as rootFolder + "/" + name become "/name". Any
            // other value is kept untrimmed.
            if (rootFolder == null || rootFolder.trim().isEmpty())
                rootFolder = ".";
            else if (rootFolder.trim().equals("/"))
                rootFolder = "";

            // read polling interval
            pollingInterval = ctx.lookupNumericProperty(POLLING_INTERVAL);
            ctx.logInfo("Polling Interval : " + pollingInterval);

            // read persistent snapshot property
            persistentSnapshot = ctx.lookupBooleanProperty(PERSISTENT_SNAPSHOT);
            ctx.logInfo("Persistent Snapshot : " + persistentSnapshot);
            if (persistentSnapshot)
            {
                dataspaceName = ctx.lookupStringProperty(DATASPACE_NAME);
                ctx.logInfo("Snapshot Dataspace : " + dataspaceName);
                collectionName = ctx.lookupStringProperty(COLLECTION_NAME);
                ctx.logInfo("Snapshot Collection : " + collectionName);
            }

            // read recovery window
            String recoveryWindowString = ctx.lookupStringProperty(RECOVERY_WINDOW);
            // An empty value leaves recoveryWindow at 0, which disables processing of existing
            // files at start.
            if (recoveryWindowString.length() > 0)
            {
                setRecoveryWindow(recoveryWindowString);
                ctx.logInfo("Recovery Window : " + recoveryWindow + " " + recoveryWindowUnit.name());
            }

            // read file sort strategy
            if (ctx.existsProperty(SORT_STRATEGY))
            {
                try
                {
                    // An unknown name keeps the default MODIFICATION_TIME and logs an error
                    // instead of failing.
                    sortStrategy = SortStrategy.valueOf(ctx.lookupEnumProperty(SORT_STRATEGY));
                    ctx.logInfo("File Sort Strategy : " + sortStrategy.name());
                } catch (IllegalArgumentException error)
                {
                    ctx.logError("Invalid sort strategy '" + ctx.lookupEnumProperty(SORT_STRATEGY) + "' specified. Using default '" + sortStrategy.name() + "'.");
                }
            }

            // read useMdtm
            if (ctx.existsProperty(USE_MDTM))
            {
                useMdtm = ctx.lookupBooleanProperty(USE_MDTM);
                ctx.logInfo("Use MDTM : " + useMdtm);
            }

            // read monitor configurations
            List<ServiceConfigurationProperty> list = ctx.lookupListProperty(MONITORS);

            for (ServiceConfigurationProperty monitorSCO : list)
            {
                Hashtable<String, ServiceConfigurationProperty> table = (Hashtable<String, ServiceConfigurationProperty>) monitorSCO.getValue();

                // A missing pattern becomes "", which matches no file name.
                String monitorName = table.get(MONITOR_NAME) != null ? table.get(MONITOR_NAME).getValue().toString() : "";
                String monitorPattern = table.get(MONITOR_PATTERN) != null ? table.get(MONITOR_PATTERN).getValue().toString() : "";
                // Wildcards become regex: "*.zip" becomes ".*\.zip" and "a?.txt" becomes "a.\.txt";
                // a dot stays a dot.
                monitorPattern = monitorPattern.replaceAll("\\.", "\\\\.");
                monitorPattern = monitorPattern.replaceAll("\\*", ".*");
                monitorPattern = monitorPattern.replaceAll("\\?", ".");

                FileAction monitorAction = null;
                try
                {
                    monitorAction = table.get(MONITOR_ACTION) != null ? FileAction.valueOf(table.get(MONITOR_ACTION).getValue().toString()) : null;
                } catch (IllegalArgumentException error)
                {
                    // An unknown action aborts initialization through the RuntimeException thrown
                    // from the catch at the end.
                    throw new ServiceConfigurationException("Invalid file action '" + table.get(MONITOR_ACTION).getValue().toString() + "' is specified for monitor '" + monitorName + ".");
                }
                String monitorActionParameter = table.get(MONITOR_ACTION_PARAMETER) != null ? table.get(MONITOR_ACTION_PARAMETER).getValue().toString() : null;

                FileMonitor monitor = new FileMonitor();
                monitor.name = monitorName;
                monitor.pattern = Pattern.compile(monitorPattern);
                monitor.action = monitorAction;
                monitor.actionParameter = monitorActionParameter;

                monitors.add(monitor);
                ctx.logDebug("File monitor '" + monitorName + "' looking for '" + monitorPattern + "' files has been created.");
            }

            // create connection, call connect() only when needed
            assertPropertyExistAndNotNull(CONNECTION);
            connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            // Only created here. Each scan connects and disconnects itself.
            ftpConnection = (FTPConnection) connectionFactory.createConnection();
            ftpConnection.useMdtm(useMdtm);

            // in case of persistent snapshot, ensure that dataspace collection exists
            if (persistentSnapshot)
                checkSnapshotCollection();
            // Must follow checkSnapshotCollection, which opens the accessor that the stored
            // snapshot is read through.
            initSnapshot();

        } catch (Exception e)
        {
            // Any configuration or connection error ends here and is rethrown unchecked.
            Trace.logError(this, "Failed to initialize service. " + Utils.formatExceptionWithUnrepeatedCauses(e));

            // rethrow as runtime to prevent further services initialization.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void destroy() throws ServiceFrameworkException
    {
        if (connectionFactory != null)
        {
            try
            {
                // The factory reference is cleared only when destroyAll succeeds.
                connectionFactory.destroyAll();
                connectionFactory = null;
            } catch (Exception exception)
            {
                ctx.logError("Failed to destroy connection factory '" + connectionFactory.toString() + "'. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }
        }

        if (accessor != null)
        {
            accessor.close();
            accessor = null;
        }

        super.destroy();
    }


    /**
     * Verifies that the specified dataspace and collection exist and if not, creates them.
     */
    private void checkSnapshotCollection() throws Exception
    {

        DataspaceManager manager = RuntimeContext.getInstance().getDataspaceManager();
        if (!manager.existsDataspace(dataspaceName))
        {
            // if non-existent, create it to store a snapshot of tracked files
            manager.createDataspace(DataspaceType.TSPACE, dataspaceName, EventScope.OBSERVABLE);
        }

        // attempt to open the underlying dataspace.
        openAccessor();

        // A null accessor, for example because the service is not running during init, makes this
        // method throw. That aborts initialization when persistence is on.
        if (accessor != null && accessor.isAvailable())
        {
            // if collection snapshot had the column of type STRING, modify it to SQLTIMESTAMP
            try
            {
                // Converts an older ModifiedDate column to SQLTIMESTAMP. The second row and its
                // second column are read as that column's type. Any failure, including a missing
                // collection on the first run, is ignored so creation can proceed.
                RowSet rowSet = accessor.executeQuery("describe collection [" + collectionName + "] tuples");
                // skip to the row which describes the checked column
                rowSet.next();
                rowSet.next();
                String type = rowSet.getString(2);
                if (!type.equalsIgnoreCase("SQLTIMESTAMP"))
                {
                    try
                    {
                        accessor.executeQuery("alter collection [" + collectionName + "] " + "alter tuple ModifiedDate set data type sqltimestamp");
                    } catch (Exception exception)
                    {
                        // just log exception
                        Trace.logException(this, exception, true);
                    }
                }
                // ignore exception, it will be thrown if collection doesn't exist
            } catch (Exception e)
            {
            }

            //create collection if not exists
            accessor.executeQuery("create persistent table if not exists [" + collectionName + "] (" +
                    "   FileName string, " +
                    "   IsDirectory boolean, " +
                    "   ModifiedDate sqltimestamp) ");
        } else
            throw new com.alvitra.repository.IllegalStateException("Unable to open accessor to dataspace with snapshot.");
    }

    /**
     * Initializes accessor of the specified dataspace.
     *
     * @throws FabricComponentAccessorException
     */
    private void openAccessor() throws FabricComponentAccessorException
    {
        // Leaves the accessor unchanged when the service is not running. Callers must check it for
        // null.
        if (!ctx.getState().isRunning())
            return; // do not attempt to open accessor if service is not in running state

        // open accessor
        accessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, dataspaceName);
    }


    /**
     * Converts text expression of the window into the actual recovery window
     *
     * @param window
     * @throws ServiceConfigurationException if the time unit is not supported
     */
    private void setRecoveryWindow(String window) throws ServiceConfigurationException
    {
        // Number, then unit: "30 MINUTES" and "30 minutes" both give 30 MINUTES. The unit is
        // upper-cased and must be a TimeUnit name.
        Pattern pattern = Pattern.compile("(\\d*)\\s*(\\w*)");
        Matcher matcher = pattern.matcher(window);
        String unit = null;
        if (matcher.find())
        {
            // A text with no leading digits, such as "MINUTES", leaves group 1 empty.
            // Integer.valueOf then throws NumberFormatException, which aborts initialization.
            recoveryWindow = Integer.valueOf(matcher.group(1));
            unit = matcher.group(2);
            try
            {
                // A bare number such as "30" has an empty unit, which valueOf rejects, so a unit
                // is always required.
                recoveryWindowUnit = TimeUnit.valueOf(unit.toUpperCase());
            } catch (IllegalArgumentException error)
            {
                throw new ServiceConfigurationException("Unsupported recovery window time unit specified : " + unit + ".");
            }
        } else
            recoveryWindow = Integer.valueOf(window.trim());
    }

    /**
     * Loads and sorts list of files
     */
    private List<FileEntry> getFileList() throws ClientException
    {
        List<FileEntry> files = null;
        try
        {
            files = ftpConnection.ftpList(rootFolder.isEmpty() ? "/" : rootFolder, true);
        } catch (Exception ftpError)
        {
            throw createClientException("[FTP LIST] " + Utils.formatExceptionWithUnrepeatedCauses(ftpError));
        }

        // Monitors see files in list order. MODIFICATION_TIME feeds them oldest first, and
        // SERVER_DEFAULT keeps the server's listing order.
        if (files != null && sortStrategy == SortStrategy.MODIFICATION_TIME)
            Collections.sort(files, new Comparator<FileEntry>()
            {
                @Override
                public int compare(FileEntry o1, FileEntry o2)
                {
                    // Entries with no date, or null entries, are placed ahead of dated ones and
                    // are equal among themselves.
                    if (o1 == null || o1.getModificationDate() == null)
                        return (o2 == null || o2.getModificationDate() == null) ? 0 : -1;
                    else if (o2 == null || o2.getModificationDate() == null)
                        return 1;

                    return o1.getModificationDate().compareTo(o2.getModificationDate());
                }
            });

        return files;
    }


    @Override
    // read files from FTP folder, check against previous snapshot, generate events for any changes
    protected void doRepeatableServiceLogic()
    {
        ctx.logDebug("Scanning remote folder '" + rootFolder + "' for any changes...");
        try
        {
            if (snapshot == null)
            {
                // The return still passes through finally, so the disconnect check and the polling
                // sleep still happen.
                raiseException(createClientException("Snapshot not initialized."));
                return;
            }

            // access FTP site
            try
            {
                Trace.logDebug(this, "Accessing FTP site '" + ftpConnection.getUrl() + "' ..");
                ftpConnection.connect();
                Trace.logDebug(this, "Connected.");
            } catch (Exception exception)
            {
                throw createClientException("[FTP OPEN] " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }

            // list files
            List<FileEntry> filesList = getFileList();
            // A null listing leaves the snapshot untouched, so no change is detected in this
            // round.
            if (filesList == null)
            {
                ctx.logDebug("Unable to retrieve file list from the server.");
                return;
            }

            ArrayList<FileEntry> notAppliedFiles = new ArrayList<>();

            for (FileEntry file : filesList)
            {
                if (file.getFileName().equals(".") || file.getFileName().equals(".."))
                    continue;

                FileEntry snapshotFile = snapshot.get(file.getFileName());
                if (snapshotFile == null)
                {
                    // apply registered monitors to the new file. If any monitor action failed,
                    // the file is kept in a list to inform about not processed file.
                    if (!applyMonitor(file))
                        notAppliedFiles.add(file);
                    // CREATED is raised even when a monitor failed. Failed files are left out of
                    // the new snapshot, so they are seen as new again on the next scan and raise
                    // CREATED again.
                    sendStateChangeEvent(file, FileState.CREATED);
                } else
                {
                    // A file counts as MODIFIED only when both dates are known and differ. An
                    // entry with a null date on either side never produces MODIFIED.
                    if (snapshotFile.getModificationDate() != null && file.getModificationDate() != null && !snapshotFile.getModificationDate().equals(file.getModificationDate()))
                        sendStateChangeEvent(file, FileState.MODIFIED);
                }
            }

            // warn in case of not processed files
            if (!notAppliedFiles.isEmpty())
            {
                ctx.logError("Monitor was not applied for the following files: " + notAppliedFiles + ".");
                // remove all not processed files from the list, so they are treated as new files on the next iteration
                filesList.removeAll(notAppliedFiles);
            }


            // check removed files
            TreeMap<String, FileEntry> filesMap = listToMap(filesList);
            filesList = null;
            // Deletions are found against the previous snapshot. Files dropped above were never in
            // it, so they raise no DELETED event.
            for (Map.Entry<String, FileEntry> entry : snapshot.entrySet())
            {
                if (!filesMap.containsKey(entry.getKey()))
                    sendStateChangeEvent(entry.getValue(), FileState.DELETED);
            }

            if (persistentSnapshot)
                persistSnapshot(filesMap);
            // The snapshot is replaced even when persisting fails or is skipped, because
            // persistSnapshot reports its errors through raiseException and does not throw. In
            // that case memory and collection can differ until a later persist succeeds.
            snapshot = filesMap;


        } catch (ClientException exception)
        {
            raiseException(exception);
        } catch (Exception exception)
        {
            raiseException(createClientException("Download failed: " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
        } finally
        {
            // disconnect always
            try
            {
                // Disconnects only when open, so a failed connect does not raise a second error
                // here.
                if (ftpConnection.getState() == ConnectionState.OPEN)
                    ftpConnection.disconnect();
            } catch (ClientException error)
            {
                Trace.logError(this, "FTP disconnect failed: " + Utils.formatExceptionWithUnrepeatedCauses(error));
            }
            // wait for polling interval passing
            try
            {
                // This runs in finally, so the wait happens after every iteration, including the
                // early returns above and failed scans. The value is in milliseconds.
                Thread.sleep(pollingInterval);
            } catch (InterruptedException e)
            {
                // After an interrupt the snapshot is cleared. Later calls then report "Snapshot
                // not initialized" and return without scanning.
                activated = false;
                snapshot = null;
                Trace.logDebug(this, "FTP polling interrupt: " + Utils.formatExceptionWithUnrepeatedCauses(e));
            }
        }
    }


    /**
     * Applies registered filters to find appropriate monitor
     * in order to perform appropriate action on passed file.
     *
     * @param file
     * @return false if any matched monitor failed to perform its action
     */
    private boolean applyMonitor(FileEntry file)
    {
        boolean applied = true;
        // Every matching monitor runs, in configuration order, and the loop does not stop at the
        // first failure. The result is false if any matching action failed.
        for (FileMonitor monitor : monitors)
        {
            Matcher matcher = monitor.pattern.matcher(file.getFileName());
            // The pattern must match the whole name: "*.zip" matches "a.zip" but not
            // "xzip.txt" or "a.zip.bak".
            if (matcher.matches() && monitor.action != null)
            {

                switch (monitor.action)
                {
                    case RENAME:
                        try
                        {
                            String targetDir = monitor.actionParameter;
                            // A relative parameter is placed under the root folder and one
                            // starting with "/" is used as is. Root "in" with "done" gives
                            // "in/done". With root "/" it gives "/done".
                            if (targetDir != null && !targetDir.trim().startsWith("/"))
                                targetDir = rootFolder + "/" + targetDir;

                            ctx.logDebug("Renaming new file '" + file.getFileName() + "' to '" + targetDir + "'...");
                            // RENAME uses the parameter as the complete new path. MOVE below
                            // appends the file name to it as a folder.
                            ftpConnection.ftpRen(rootFolder + "/" + file.getFileName(), targetDir);
                            ctx.logDebug("File '" + file.getFileName() + "' has been renamed.");
                        } catch (Exception error)
                        {
                            ctx.logError("Failed to rename file '" + file.getFileName() + "'. " + Utils.formatExceptionWithUnrepeatedCauses(error));
                            applied = false;
                        }
                        break;
                    case COPY:
                        try
                        {
                            String targetDir = monitor.actionParameter;
                            if (targetDir != null && !targetDir.trim().startsWith("/"))
                                targetDir = rootFolder + "/" + targetDir;

                            ctx.logDebug("Copying new file '" + file.getFileName() + "' to '" + targetDir + "'...");
                            // get file as local file to copy it further
                            File tempFile = new File(FTP_TEMP_FOLDER, "TEMP_FTP_FILE_" + System.currentTimeMillis() + "_" + ++fileCounter + ".TMP");

                            // The file passes through a local temp file named from the current
                            // millis and a per-instance counter, so names do not clash within one
                            // service. The finally below deletes it whether or not the transfer
                            // succeeded.
                            try
                            {
                                ftpConnection.ftpGetFileAsFile(rootFolder + "/" + file.getFileName(), tempFile.getAbsolutePath());
                                ftpConnection.ftpPutFileAsFile(tempFile.getAbsolutePath(), targetDir + "/" + file.getFileName(), false);
                            } finally
                            {
                                // remove local temp file
                                if (tempFile != null && tempFile.exists())
                                {
                                    tempFile.delete();
                                    tempFile = null;
                                }
                            }
                            ctx.logDebug("File '" + file.getFileName() + "' has been copied.");
                        } catch (Exception error)
                        {
                            ctx.logError("Failed to copy file '" + file.getFileName() + "'. " + Utils.formatExceptionWithUnrepeatedCauses(error));
                            applied = false;
                        }
                        break;
                    case DELETE:
                        try
                        {
                            ctx.logDebug("Deleting file '" + file.getFileName() + "'...");
                            ftpConnection.ftpDel(rootFolder + "/" + file.getFileName());
                            ctx.logDebug("File '" + file.getFileName() + "' has been deleted.");
                        } catch (Exception error)
                        {
                            ctx.logError("Failed to delete file '" + file.getFileName() + "'. " + Utils.formatExceptionWithUnrepeatedCauses(error));
                            applied = false;
                        }
                        break;
                    case MOVE:
                        try
                        {
                            String targetDir = monitor.actionParameter;
                            if (targetDir != null && !targetDir.trim().startsWith("/"))
                                targetDir = rootFolder + "/" + targetDir;

                            ctx.logDebug("Moving new file '" + file.getFileName() + "' to '" + targetDir + "'...");
                            // Target is folder plus original name. Root "in", parameter "done" and
                            // file "a.zip" give "in/done/a.zip".
                            ftpConnection.ftpRen(rootFolder + "/" + file.getFileName(), targetDir + "/" + file.getFileName());
                            ctx.logDebug("File '" + file.getFileName() + "' has been moved to '" + targetDir + "'.");
                        } catch (Exception error)
                        {
                            ctx.logError("Failed to move file '" + file.getFileName() + "'. " + Utils.formatExceptionWithUnrepeatedCauses(error));
                            applied = false;
                        }
                        break;
                    default:
                        ctx.logError("Unsupported file action '" + monitor.action.name() + "'.");

                }
            }
        }
        return applied;
    }

    /**
     * Initializes snapshot by loading it either from dataspace collection, or from FTP site, depending on configuration properties.
     */
    private void initSnapshot()
    {
        // The stored snapshot is used only when an accessor was opened. With persistence on but no
        // accessor, the snapshot is rebuilt from the FTP listing, applying the recovery window.
        if (persistentSnapshot && accessor != null)
        {
            ctx.logDebug("Initializing FTP folder snapshot from dataspace collection...");
            try
            {
                snapshot = selectFilesFromTable();
            } catch (Exception exception)
            {
                raiseException(createClientException("Unable to init FTP folder snapshot : " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
            }
        } else
        {
            ctx.logDebug("Initializing FTP folder snapshot from FTP server...");
            // compute Min Date
            Date date = null;
            if (recoveryWindow > 0)
            {
                date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // Only SECONDS to DAYS move the cutoff. The smaller TimeUnit values parse but
                // leave the cutoff at the current time.
                switch (recoveryWindowUnit)
                {
                    case SECONDS:
                        calendar.add(Calendar.SECOND, -recoveryWindow);
                        break;
                    case MINUTES:
                        calendar.add(Calendar.MINUTE, -recoveryWindow);
                        break;
                    case HOURS:
                        calendar.add(Calendar.HOUR_OF_DAY, -recoveryWindow);
                        break;
                    case DAYS:
                        calendar.add(Calendar.DAY_OF_MONTH, -recoveryWindow);
                        break;
                }
                date = calendar.getTime();
            }

            List<FileEntry> files = null;
            try
            {
                // access FTP site
                try
                {
                    Trace.logDebug(this, "Accessing FTP site '" + ftpConnection.getUrl() + "' ..");
                    ftpConnection.connect();
                    Trace.logDebug(this, "Connected.");
                } catch (Exception exception)
                {
                    throw createClientException("[FTP OPEN] " + Utils.formatExceptionWithUnrepeatedCauses(exception));
                }

                files = getFileList();
                // Returning here still disconnects in finally, but it skips the suspect-state
                // check at the end. The snapshot stays null.
                if (files == null)
                    return;

                for (FileEntry file : files)
                {
                    // The cutoff is strict (after). Files without a date are never processed at
                    // start. Monitor results are ignored here, and every listed file enters the
                    // snapshot whether or not its action succeeded.
                    if (date != null && file.getModificationDate() != null && file.getModificationDate().after(date))
                        applyMonitor(file);
                }
                snapshot = listToMap(files);
            } catch (ClientException exception)
            {
                raiseException(exception);
            } catch (Exception exception)
            {
                raiseException(createClientException("Unable to init FTP folder snapshot : " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
            } finally
            {
                // disconnect always
                try
                {
                    if (ftpConnection.getState() == ConnectionState.OPEN)
                        ftpConnection.disconnect();
                } catch (ClientException error)
                {
                    Trace.logError(this, "FTP disconnect failed: " + Utils.formatExceptionWithUnrepeatedCauses(error));
                }
            }
        }

        if (snapshot != null)
            ctx.logDebug("File snapshot initialized.");
        else
        {
            ctx.logDebug("Unable to initialize file snapshot.");
            // Marks the service suspect. While the snapshot is null each scan reports an error and
            // does nothing else.
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), "Unable to inialize FTP folder snapshot.");
        }
    }

    /**
     * Loads snapshot from the dataspace collection.
     */
    private TreeMap<String, FileEntry> selectFilesFromTable() throws com.alvitra.repository.IllegalStateException
    {
        TreeMap<String, FileEntry> tempSnapshot = new TreeMap<>();

        try
        {
            RowSet rowSet = accessor.executeQuery("select FileName, IsDirectory,ModifiedDate from [" + collectionName + "]");
            while (rowSet.next())
            {
                String fileName = rowSet.getString(1);
                boolean isDirectory = rowSet.getBoolean(2);
                Date modifiedDate = rowSet.getTimestamp(3);
                // Rebuilt as a plain Date so that equals against dates from the FTP listing
                // compares milliseconds only. java.sql.Timestamp.equals matches only other
                // Timestamps.
                if (modifiedDate != null)
                    modifiedDate = new Date(modifiedDate.getTime());

                tempSnapshot.put(fileName, new FileEntry(fileName, modifiedDate, isDirectory));
            }
        } catch (Exception exception)
        {
            throw new com.alvitra.repository.IllegalStateException("Unable to load snapshot from dataspace collection. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
        }

        return tempSnapshot;
    }


    /**
     * Stores the given snapshot into the dataspace collection. Closes the accessor first if the previous attempt
     * to close it failed, and reopens it if needed.
     */
    private void persistSnapshot(TreeMap<String, FileEntry> files)
    {
        // When not running, nothing is written, yet the caller still replaces the in-memory
        // snapshot.
        if (!ctx.getState().isRunning())
            return; // do not persist snapshot if service is not in running state

        // This is set when a close after a failed rollback also failed. The close is retried here,
        // and if it fails again nothing is persisted in this round.
        if (needToCloseAccessor)
        {
            try
            {
                if (accessor != null)
                {
                    accessor.close();
                    accessor = null;
                }
                needToCloseAccessor = false;
            } catch (Exception error)
            {
                needToCloseAccessor = true;
                ctx.logError("Close accessor failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(error));
                raiseException(createClientException("Close accessor failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(error)));
                return;
            }
        }

        if (accessor == null)
        {
            try
            {
                openAccessor();
            } catch (FabricComponentAccessorException exception)
            {
                ctx.logError("Opening accessor failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
                raiseException(createClientException("Opening accessor failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
                return;
            }
        }

        if (accessor != null && accessor.isAvailable())
        {
            ctx.logDebug("Storing the new file snapshot to underlying collection...");
            doPersistSnapshotWithUpdateDelete(files);
            ctx.logDebug("File snapshot synchronized with dataspace collection.");
        } else
        {
            ctx.logError("Dataspace accessor is closed or not available. Don't persist snapshot.");
            raiseException(createClientException("Dataspace accessor is closed or not available. Don't persist snapshot."));
        }

    }

    /**
     * Inserts all files to a tuple collection, truncate tuple collection before inserts.
     *
     * @param files
     */
    private void doPersistSnapshotWithTruncate(TreeMap<String, FileEntry> files)
    {
        // truncate collection before insert
        try
        {
            ctx.logDebug("Truncating underlying collection...");
            // Truncation runs outside the transaction below, so rolling back the inserts does not
            // restore the removed rows. If truncation fails, the error is reported and the inserts
            // still run.
            accessor.executeQuery("truncate collection [" + collectionName + "]");
        } catch (Throwable exception)
        {
            ctx.logError("Failed to truncate collection. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            raiseException(createClientException("Failed to truncate collection. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
        }

        executeInTransaction(() ->
        {
            ctx.logDebug("Inserting " + files.size() + " new files...");

            for (Map.Entry<String, FileEntry> entry : files.entrySet())
            {
                accessor.executeQuery("insert into [" + collectionName + "] (FileName, IsDirectory, ModifiedDate) values(?,?,?) ",
                        entry.getValue().getFileName(),
                        entry.getValue().isDirectory(),
                        entry.getValue().getModificationDate());
            }
        });
    }

    /**
     * Updates (if needed) and inserts new files from the specified list.
     * <p>
     * In case if number of files in collection, which need to be updated + the number files
     * to be deleted >= [number of files in the collection] * 0.5 .or >= [number of files in snapshot] * 0.5
     * then service will truncate collection and insert all files,
     * instead of trying to update and delete files.
     * <p>
     * Both the files loaded from the collection and the snapshot itself are sorted in ascending order (as treemap).
     * <p>
     * It iterates files and snapshot files in parallel and define whether a file should be inserted, updated or deleted.
     *
     * @param newFiles
     */
    private void doPersistSnapshotWithUpdateDelete(TreeMap<String, FileEntry> newFiles)
    {
        try
        {
            ctx.logDebug("Selecting files from table...");
            TreeMap<String, FileEntry> persistedFiles = selectFilesFromTable();

            Iterator<Map.Entry<String, FileEntry>> persistedFilesIterator = persistedFiles.entrySet().iterator();
            Iterator<Map.Entry<String, FileEntry>> newFilesIterator = newFiles.entrySet().iterator();

            // list of files to modify
            List<FileEntry> filesToInsert = new ArrayList<>();
            List<FileEntry> filesToDelete = new ArrayList<>();
            List<FileEntry> filesToUpdate = new ArrayList<>();

            FileEntry persistedFile = null;
            FileEntry newFile = null;
            if (persistedFilesIterator.hasNext())
                persistedFile = persistedFilesIterator.next().getValue();
            if (newFilesIterator.hasNext())
                newFile = newFilesIterator.next().getValue();

            // Merge-join over two maps sorted by file name. It relies on TreeMap's natural String
            // order being the same order that compareTo uses below. Each pass either advances one
            // or both cursors, or drains the remaining side once the other is exhausted.
            while (true)
            {
                // persisted tuples iterated, add rest of new files to insert list
                if (persistedFile == null)
                {
                    // need to add all new tuples from the iterator
                    if (newFile != null)
                        filesToInsert.add(newFile);
                    while (newFilesIterator.hasNext())
                        filesToInsert.add(newFilesIterator.next().getValue());
                    newFile = null;
                }

                // new tuples iterated, all rest persisted ones are for deletion
                if (newFile == null)
                {
                    // need to add all persisted tuples from the iterator to delete
                    if (persistedFile != null)
                        filesToDelete.add(persistedFile);
                    while (persistedFilesIterator.hasNext())
                        filesToDelete.add(persistedFilesIterator.next().getValue());
                    persistedFile = null;
                }

                if (persistedFile == null && newFile == null) // reached end of files, exit from cycle
                    break;

                if (persistedFile != null && newFile != null)
                {
                    // both files are not null, compare them and define the next step
                    int c = persistedFile.getFileName().compareTo(newFile.getFileName());
                    // Equal names mean the same file. The row is updated when the directory flag
                    // or the date differs. Objects.equals treats two null dates as equal and a
                    // single null date as a change.
                    if (c == 0)
                    {
                        // it's same file, check if it needs to be updated
                        if ((persistedFile.isDirectory() != newFile.isDirectory())
                                || !Objects.equals(persistedFile.getModificationDate(), newFile.getModificationDate()))
                            filesToUpdate.add(newFile);

                        // move both iterators further
                        if (persistedFilesIterator.hasNext())
                            persistedFile = persistedFilesIterator.next().getValue();
                        else
                            persistedFile = null;
                        if (newFilesIterator.hasNext())
                            newFile = newFilesIterator.next().getValue();
                        else
                            newFile = null;
                    } else if (c < 0)
                    {
                        // the persisted file need to be deleted, the new files needs to be seeked
                        filesToDelete.add(persistedFile);
                        if (persistedFilesIterator.hasNext())
                            persistedFile = persistedFilesIterator.next().getValue();
                        else
                            persistedFile = null;
                    } else
                    {
                        // the new file needs to be inserted, the persisted ones needs to be scanned
                        filesToInsert.add(newFile);
                        if (newFilesIterator.hasNext())
                            newFile = newFilesIterator.next().getValue();
                        else
                            newFile = null;
                    }
                }
            }

            ctx.logDebug("Old snapshot size: " + persistedFiles.size() + ", new snapshot size: " + newFiles.size()
                    + ", new files: " + filesToInsert.size() + ", updated files: " + filesToUpdate.size() + ", deleted files: " + filesToDelete.size());

            if (filesToInsert.size() > 0)
                ctx.logDebug("New files: " + filesToInsert);
            if (filesToUpdate.size() > 0)
                ctx.logDebug("Updated files: " + filesToUpdate);
            if (filesToDelete.size() > 0)
                ctx.logDebug("Deleted files: " + filesToDelete);

            // if at least half of all persisted or snapshot files are to be deleted or updated,
            // then the whole collection will be truncated and all snapshot files will be inserted again
            if (filesToDelete.size() + filesToUpdate.size() >= persistedFiles.size() * 0.5
                    || filesToDelete.size() + filesToUpdate.size() >= newFiles.size() * 0.5)
            {
                // Example: 10 persisted rows and 12 new entries with 3 deletions and 2 updates
                // give 5 >= 10 * 0.5, so the collection is rewritten in full. Inserts are not
                // counted. An empty collection always takes this path, because 0 >= 0 * 0.5.
                doPersistSnapshotWithTruncate(newFiles);
                return;
            }

            executeInTransaction(() ->
            {
                if (filesToDelete.size() > 0)
                {
                    ctx.logDebug("Deleting " + filesToDelete.size() + " files...");

                    for (FileEntry file : filesToDelete)
                        accessor.executeQuery("delete from [" + collectionName + "] where FileName = ?", file.getFileName());

                }
                if (filesToUpdate.size() > 0)
                {
                    ctx.logDebug("Updating " + filesToUpdate.size() + " files...");

                    for (FileEntry file : filesToUpdate)
                        accessor.executeQuery("update [" + collectionName + "] set IsDirectory=?, ModifiedDate=? where FileName = ?",
                                file.isDirectory(), file.getModificationDate(), file.getFileName());
                }
                if (filesToInsert.size() > 0)
                {
                    ctx.logDebug("Inserting " + filesToInsert.size() + " files...");

                    for (FileEntry file : filesToInsert)
                    {
                        accessor.executeQuery("insert into [" + collectionName + "] (FileName, IsDirectory, ModifiedDate) values(?,?,?) ",
                                file.getFileName(), file.isDirectory(), file.getModificationDate());
                    }
                }
            });

        } catch (Throwable exception)
        {
            ctx.logError("Failed to persist snapshot. Cause " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            raiseException(createClientException("Failed to persist snapshot. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
        }
    }

    /**
     * Executes the operations specified by given command object in transactional context. if error occurred, all changes are rolled back
     * and if rollback failed, the service accessor will be closed.
     *
     * @param executor
     */
    private void executeInTransaction(Executor executor)
    {
        // init transaction
        try
        {
            // Autocommit is turned off so the deletes, updates and inserts commit together or roll
            // back together.
            accessor.setAutoCommit(false);
            executor.execute();
            accessor.commit();
        } catch (Exception exception)
        {
            ctx.logError("Unable to store file snapshot. " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            Trace.logException(this, exception, true);
            raiseException(createClientException("Unable to store file snapshot. " + Utils.formatExceptionWithUnrepeatedCauses(exception)));
            try
            {

                // If rollback fails, the accessor is closed. If the close also fails,
                // needToCloseAccessor makes persistSnapshot retry the close before the next write.
                accessor.rollback();
            } catch (Exception error)
            {
                // if rollback is failed, try to close accessor right now. If it's failed too, it will be closed on next iteration.
                ctx.logError("Rollback is failed. Closing accessor. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(error));
                Trace.logException(this, error, true);
                raiseException(createClientException("Rollback is failed. Closing accessor. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(error)));
                try
                {
                    // Setting accessor to null makes persistSnapshot open a new one next time.
                    accessor.close();
                    accessor = null;
                } catch (Exception closeError)
                {
                    needToCloseAccessor = true;
                    ctx.logError("Close accessor failed. Will be closed on next iteration. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(closeError));
                    raiseException(createClientException("Close accessor is failed. Will be closed on next iteration. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(closeError)));
                }
            }
            try
            {
                // the accessor is gone if it was closed after a failed rollback
                if (accessor != null)
                    accessor.setAutoCommit(true);
            } catch (DataspaceComponentException error)
            {
                ctx.logError("Set autocommit is failed. " + Utils.formatExceptionWithUnrepeatedCauses(error));
                raiseException(createClientException("Set autocommit failed. " + Utils.formatExceptionWithUnrepeatedCauses(error)));
            }
        }
    }

    private TreeMap<String, FileEntry> listToMap(List<FileEntry> files)
    {
        TreeMap<String, FileEntry> map = new TreeMap<>();
        for (FileEntry file : files)
        {
            // Keyed by name only. If a name appears twice, the later entry wins.
            map.put(file.getFileName(), file);
        }
        return map;
    }


    /**
     * Emits event about change of file state with values of parameters depicting file details.
     *
     * @param entry
     * @param state
     */
    private void sendStateChangeEvent(FileEntry entry, FileState state)
    {
        try
        {
            MapEvent event = (MapEvent) EventDatagramFactory.getInstance().createEvent(EVENT_ID);
            event.setString("FileName", entry.getFileName());
            event.setString("FileState", state.name());
            ctx.raiseEvent(event, 0);
        } catch (Exception error)
        {
            ctx.logError("Failed to send file state change event. " + Utils.formatExceptionWithUnrepeatedCauses(error));
        }
    }

    /**
     * Provide a mechanism to raise an exception event into fabric stream.
     *
     * @param error instance of the exception event to raise
     */
    private void raiseException(ExceptionEventDatagram error)
    {
        // Dispatch failures are only logged, so a caller never gets a second exception from
        // reporting the first.
        try
        {
            ctx.raiseException(error);
        } catch (Exception ex)
        {
            ctx.logError("Event dispatch exception: " + ex.getMessage()
                    + " for SQL Error: " + error.getErrorMessage());
        }
    }


    protected ClientException createClientException(String error)
    {
        // Logs the message itself, so callers that also log it produce two entries.
        ctx.logError("FTP Client Exception: " + error);
        ClientException exception = new ClientException(1032, error, Severity.SEVERE);

        // add connection info
        if (ftpConnection != null)
            exception.setConnectionName(ftpConnection.getUrl());

        return exception;
    }

    // use polling interval as iteration interval
    protected long getPassiveIterationInterval()
    {
        // The same value as the sleep at the end of each scan.
        return pollingInterval;
    }


    // =====================================================
    // VERSION-RELATED CODE
    // =====================================================

    public int getMajorVersion()
    {
        return Version.getMajorVersion();
    }

    public int getMinorVersion()
    {
        return Version.getMinorVersion();
    }

    public int getMinorBuild()
    {
        return Version.getBuild();
    }

    public String getVersion()
    {
        return Version.getVersionString();
    }

    /**
     * Builds the default configuration template, including one sample monitor.
     */
    public static ServiceConfigurationObject generateSco() throws Exception
    {
        // create a template of a SCO
        // record service properties in the object
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", SERVICE_TYPE, false);

        // add general information about the service
        sco.setServiceClassName(EVFTPDaemon.class.getName());
        sco.setServiceDescription("Polls the specified FTP folder and checks for new files.");
        sco.setServiceDisplayName("Event FTP System Daemon");
        sco.setInvokeMode(InvokeMode.ASYNC);

        ServiceConfigurationProperty prop;
        // configure connection property
        prop = sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
        prop.setLabel("FTP Connection");
        prop.setDescription("Specifies FTP connection configuration.");
        prop.setValue(new ClientFactoryPropertyValue("TestConnection", "FTPConnection"));
        sco.addProperty(prop);


        // configure root folder property
        prop = sco.createProperty(ROOT_FOLDER, ServicePropertyType.STRING, null);
        prop.setLabel("Root Folder");
        prop.setDescription("Specifies root FTP folder.");
        prop.setValue("");
        sco.addProperty(prop);

        // configure polling interval property
        prop = sco.createProperty(POLLING_INTERVAL, ServicePropertyType.NUMERIC, null);
        prop.setLabel("Polling Interval");
        prop.setDescription("Specifies FTP site polling interval.");
        prop.setValue(Long.valueOf(60000));
        sco.addProperty(prop);

        // configure if the snapshot is persistent
        prop = sco.createProperty(PERSISTENT_SNAPSHOT, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Persistent Snapshot");
        prop.setDescription("Specifies whether snapshot should be persistent.");
        prop.setValue(true);
        sco.addProperty(prop);

        // configure dataspace name to store snapshot
        prop = sco.createProperty(DATASPACE_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Dataspace Name");
        prop.setDescription("Specifies name of the dataspace to store snapshot.");
        prop.setValue("");
        sco.addProperty(prop);

        // configure dataspace collection name to store snapshot if it's persistent
        prop = sco.createProperty(COLLECTION_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Collection Name");
        prop.setDescription("Specifies name of the collection to store snapshot.");
        prop.setValue("");
        sco.addProperty(prop);

        // configure recovery window
        prop = sco.createProperty(RECOVERY_WINDOW, ServicePropertyType.STRING, null);
        prop.setLabel("Recovery Window");
        prop.setDescription("Specifies which existing files should be processed during the service start.");
        prop.setValue("1 MINUTES");
        sco.addProperty(prop);

        // configure file sort strategy
        prop = sco.createProperty(SORT_STRATEGY, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("File Sort Strategy");
        prop.setDescription("Specifies sort strategy for the files to be processed by monitors.");
        prop.setRange(SortStrategy.MODIFICATION_TIME.name() + "," + SortStrategy.SERVER_DEFAULT.name());
        prop.setValue(SortStrategy.MODIFICATION_TIME.name());
        sco.addProperty(prop);

        // configure useMdtm
        prop = sco.createProperty(USE_MDTM, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Use MDTM Window");
        prop.setDescription("Specifies whether MDTM ftp command should be used for file modification time retrieval.");
        prop.setValue(false);
        sco.addProperty(prop);


        // configure list of monitors
        ServiceConfigurationProperty monitors = sco.createProperty(MONITORS, ServicePropertyType.LIST, null);
        monitors.setLabel("Monitors");
        monitors.setDescription("Contains list of all monitors.");
        sco.addProperty(monitors);

        // configure monitor example
        ServiceConfigurationProperty monitor = sco.createProperty(MONITOR, ServicePropertyType.TABLE, null);
        monitor.setLabel("Monitor");
        monitor.setDescription("Contains configuration of a monitor.");
        ((List) monitors.getValue()).add(monitor);
        // doInit reads each list element as a Hashtable keyed by property name. That is why the
        // entries are put under prop.getName().
        Hashtable<String, ServiceConfigurationProperty> monitorConfig = (Hashtable<String, ServiceConfigurationProperty>) monitor.getValue();

        // configure name of the monitor
        prop = sco.createProperty(MONITOR_NAME, ServicePropertyType.STRING, null);
        prop.setLabel("Monitor Name");
        prop.setDescription("Specifies name of the monitor.");
        prop.setValue("TestMonitor");
        monitorConfig.put(prop.getName(), prop);

        // configure pattern of the monitor
        prop = sco.createProperty(MONITOR_PATTERN, ServicePropertyType.STRING, null);
        prop.setLabel("Monitor Pattern");
        prop.setDescription("Specifies pattern for the files which this monitor is supposed to process.");
        prop.setValue("*.zip");
        monitorConfig.put(prop.getName(), prop);

        // configure action of the monitor
        prop = sco.createProperty(MONITOR_ACTION, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Monitor Action");
        prop.setDescription("Specifies action which should be applied on matched file.");
        prop.setRange(FileAction.COPY.name() + "," + FileAction.MOVE.name() + "," + FileAction.DELETE.name() + "," + FileAction.RENAME.name() + ",");
        prop.setValue(FileAction.COPY.name());
        monitorConfig.put(prop.getName(), prop);

        // configure action parameter of the monitor
        prop = sco.createProperty(MONITOR_ACTION_PARAMETER, ServicePropertyType.STRING, null);
        prop.setLabel("Monitor Action Parameter");
        prop.setDescription("Specifies additional parameter for file action (if necessary).");
        prop.setValue("InboundFolder");
        monitorConfig.put(prop.getName(), prop);


        sco.addActionableEvent(EVENT_ID);
        sco.addException("exception.cli.Interface");
        return sco;
    }


    /**
     * One configured monitor. The pattern is compiled from the wildcard-converted text. The action
     * is null when none is configured. actionParameter is the target path for COPY, MOVE and
     * RENAME.
     */
    class FileMonitor
    {
        String name;
        Pattern pattern;
        FileAction action;
        String actionParameter;
    }

    /**
     * Lets DataspaceComponentException from the statements reach the rollback handling in
     * executeInTransaction.
     */
    interface Executor
    {
        void execute() throws DataspaceComponentException;
    }

}
