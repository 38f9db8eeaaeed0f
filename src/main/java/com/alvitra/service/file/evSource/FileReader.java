/*
 * Turns a text file into a stream of events: a file descriptor parses the file into records, each
 * record becomes a data event, and stream-state, record-group and file-processed events can be
 * raised around them. doInit reads the configuration, loads the descriptor and builds the
 * descriptor factory that every reader comes from. Under FILE_POLL and FILE_STREAM the base daemon
 * loop calls doRepeatableServiceLogic; under any other model the lifecycle overrides only flip the
 * activated flag, so that processFile accepts requests. Poll mode and event requests both go
 * through doProcessFile, which reads a whole file once, while stream mode keeps a tailing stream
 * and its readers in fields across iterations. generateSco declares the configuration properties,
 * their defaults, the request handler and the actionable events.
 */
package com.alvitra.service.file.evSource;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.FileLinesReader;
import com.alvitra.lib.file.FileRecordsReader;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.file.UntypedRecordTypeDefinition;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.txfs.IsolationLevel;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.xml.utils.EventSenders;
import com.alvitra.tools.tailer.FileTailerStateListener;
import com.alvitra.tools.tailer.impl.FileTailerInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Parses files and creates event stream of the content.
 */
public class FileReader extends AbstractDaemonService {
	
	static {
		// Registers the event.file prototype when the class loads; a failure is only logged, so
		// the class still loads.
		try {
			SDOUtils.addEventPrototype("FileEvent", "event.file"); 
		} catch (Exception e) {
			Trace.logError(FileReader.class, "Unable to add FileEvent event prototype {} for file records group.", new Object[] {"event.file"});
		}
	}
	
	private long pollingInterval = 0;					// polling interval in ms		
	private String pollingFileName = null;				// file for polling (with mask)
	private String encoding = null;						// encoding of file
	private boolean sendOpenStreamEvent = false;		// send stream open event
	private boolean sendCloseStreamEvent = false;		// send stream close event
	private boolean sendAbortStreamEvent = false;		// send stream abort event
	private String streamStateEventId = null;			// event id of stream state event
	private String fileActionEventId = null;			// event id of file post-processing action
	private String recordGroupEventId = null;			// event id of record group started event
	/**
	 * Set at the end of doInit; stream-state and file-processed events are created from it.
	 */
	private EventDatagramFactory datagramFactory = null;
	/**
	 * Selects both the repeat logic and the lifecycle behaviour; null until doInit parses
	 * source.dispatch.model.
	 */
	private SourceDispatchModel dispatchModel = null;
	private StartFilePosition startFilePosition = null; // where to start
	/**
	 * Tailing stream for FILE_STREAM; null means the next iteration must open it again, and stop
	 * resets it to null.
	 */
	private InputStream inputStream;
	/**
	 * Lines and records readers of the open tail stream; built together with inputStream and
	 * nulled with it in stop.
	 */
	private FileLinesReader fileLinesReader;
	private FileRecordsReader fileRecordsReader;
	/**
	 * Exception from the previous stream iteration, or null after a good read; used to send each
	 * error state once and RECOVERED after UNAVAILABLE.
	 */
	private Exception lastException = null;
	private int noContentAlertTimeout = 0;					// alert if no data read longer that timeout. 0 - do not send alerts
	private long lastContentReadTime = 0;					// last time when some data were detected

	/**
	 * Loaded from the object store in doInit; its record definitions and record-group annotations
	 * drive parsing and group events.
	 */
	private FileDescriptor fileDescriptor = null;
	private FileDescriptorFactory fileDescriptorFactory = null;
	
	/**
	 * Audit settings are read only when audit.enabled is present and true; the accessor stays null
	 * otherwise, which makes writeAudit do nothing.
	 */
	private boolean auditEnabled = false;
	private String auditDataspace = null;
	private String auditCollection = null;
	private DataspaceAccessor auditDsAccessor = null;
	
	/**
	 * Passed to every new records reader; stays 0 unless record.limit is configured.
	 */
	long recordLimit = 0;
	
	/**
	 * Returns polling interval for passive mode.
	 * @return			polling interval.
	 */
	protected long getPassiveIterationInterval() {
		// Stays 0 unless the dispatch model is FILE_POLL or FILE_STREAM, because doInit reads
		// polling.interval only for those.
		return pollingInterval;
	}
	
	/**
	 * Returns service build.  Invoked by tooling.
	 * @return					build number
	 */
	public int getMinorBuild() {
		return Version.getBuild();
	}

	/**
	 * Returns service major version.  Invoked by tooling.
	 * @return					major version id.
	 */
	public int getMajorVersion() {
		return Version.getMajorVersion();
	}

	/**
	 * Returns service minor version.  Invoked by tooling.
	 * @return					minor version id.
	 */
	public int getMinorVersion() {
		return Version.getMinorVersion();
	}
	
	/**
	 * Returns version as string.  Invoked by tooling.
	 * @return			version as string.
	 */
	public String getVersion() {
		return Version.getVersionString();
	}
	
	/**
	 * Processes incoming request for file IO.
	 * @param			event containing filename to be parsed
	 * @throws			IllegalStateException if service is not started or incoming format cannot be used.
	 */
	public void processFile(ImmutableEventDatagram event) throws com.alvitra.repository.IllegalStateException {
		// Only a FileEvent carries the absolute file name that doProcessFile needs.
		if ((event == null) || !(event instanceof FileEvent))
			throw new com.alvitra.repository.IllegalStateException("Incoming event is in incompatible format");
		// start and resume set activated for every dispatch model, so requests are accepted while
		// the service runs.
		if (activated) {
			try {
				// doProcessFile handles its own parse errors; anything that still escapes is
				// rethrown here as an IllegalStateException.
				doProcessFile(((FileEvent) event).getAbsoluteFileName());
			} catch (Exception e) {
				throw new com.alvitra.repository.IllegalStateException("Failed to get filename from event: " + e);
			}
		} else {
			throw new com.alvitra.repository.IllegalStateException("Service is not started. Incoming request can't be processed.");
		}
	}

	/**
	 * Called periodically while the service is started and activated. Runs one iteration
	 * of the configured dispatch model.
	 */
	@Override
	protected void doRepeatableServiceLogic() {
		try {
			// Any other model, including RAISED_EVENT or a null model, ends in the
			// RuntimeException below.
			if (dispatchModel == SourceDispatchModel.FILE_POLL) 
				doFilePoll();
			else if (dispatchModel == SourceDispatchModel.FILE_STREAM)
				doFileStream();
			else
				throw new RuntimeException("Daemon service cannot be run for dispatch model '" + dispatchModel + "'.");
		} catch (InterruptedException e) {
			// An interrupted sleep deactivates the service instead of propagating the interrupt.
			activated = false;
		}
	}

	/**
	 * Waits for the polling interval and then processes the polled file.
	 * @throws 				InterruptedException
	 */
	private void doFilePoll() throws InterruptedException {
		// Sleeping first means the first poll happens one full interval after the service starts.
		Thread.sleep(pollingInterval);
		// The name is used as one path; doProcessFile logs at debug level and returns when no such
		// file exists.
		doProcessFile(pollingFileName);
	}

	/**
	 * Opens file as a stream and parses it, emitting events immediately.
	 * @throws InterruptedException
	 */
	private void doFileStream() throws InterruptedException {
		// Setup runs on the first iteration and again after stop nulls the stream; later
		// iterations only sleep and read what was appended.
		if (inputStream == null) {
			int startLine = (startFilePosition == StartFilePosition.HEAD ? 1 : 0);
			final Path pollingFilePath = new File(pollingFileName).toPath();
			FileTailerStateListener fileTailerStateListener = new FileTailerStateListener() {
							
				@Override
				public void onFileNotFound(String filename) {
					// Logs a missing file only when the last iteration did not already fail with
					// FileNotFoundException, so a file that stays missing is logged once.
					if (lastException == null || lastException.getClass() != FileNotFoundException.class) {	// prevent spamming on exception
						ctx.logError("Polling file '" + filename + "' doesn't exist.");
					}
				}
			
				@Override public void onFileFound(String filename) {}
			
				@Override
				public void onFileRotated(String oldFilename, String newFilename) {
					ctx.logInfo("Polling file '" + oldFilename + "' has been rotated to '" + newFilename + "'.");
				}
				
				@Override
				public void onFileTruncated(String filename) {
					ctx.logInfo("Polling file '" + filename + "' has been truncated.");
					// Copies the field to a local so that stop nulling it between the check and
					// the call cannot cause a NullPointerException.
					FileLinesReader flr = fileLinesReader; 
					if (flr != null) {
						flr.resetCurrentReads();
					}
					// TRUNCATED is always raised; none of the raise.*.stream.event flags governs
					// it.
					sendStreamStateEvent("TRUNCATED", pollingFileName, true); 
				}
			
				@Override
				public void onException(Exception exception) {
					ctx.logError("Exception while reading file '" + pollingFileName + "'. Error: " + exception.getMessage());
				}
			}; 

			ctx.logInfo("File '" + pollingFileName + "' is being parsed in file stream mode...");
			inputStream = new FileTailerInputStream(pollingFilePath, startLine, null);
			((FileTailerInputStream) inputStream).addStateListener(fileTailerStateListener); 
			// Unlike doProcessFile, which passes true, the stream reader is created with false as
			// the last argument.
			fileLinesReader = fileDescriptorFactory.createFileLinesReader(new BufferedInputStream(inputStream), encoding, false);
			fileRecordsReader = createFileRecordsReader();
			// OPEN is sent once per opened stream, not on each iteration.
			sendStreamStateEvent(StreamState.OPEN.name(), pollingFileName, sendOpenStreamEvent);
		} else {
			// Only iterations after setup wait for the polling interval before reading.
			Thread.sleep(pollingInterval);
		}
		try {
			// Reads whatever the tailer makes available; the HEAD flag is passed so the reader
			// knows whether reading starts from the file start.
			fileRecordsReader.readStreamedFile(fileLinesReader, startFilePosition == StartFilePosition.HEAD, true);
			if (fileRecordsReader.getRecordCounter() > 0) {
				lastContentReadTime = System.currentTimeMillis();
			} else {
				// The first empty read starts the no-content clock, so the timeout counts from the
				// first empty read.
				if (lastContentReadTime == 0) {
					lastContentReadTime = System.currentTimeMillis();
				}
				// Timeout is in seconds: with 60 an alert fires once more than 60000 ms pass
				// without records, and then again on every empty iteration until a read finds
				// records.
				if (noContentAlertTimeout > 0 && (System.currentTimeMillis() - lastContentReadTime) > (noContentAlertTimeout * 1000)) {
					sendStreamStateEvent("NO_CONTENT", pollingFileName, true); 
				}
			}
			// RECOVERED is sent only when the previous iteration failed because the file was
			// missing.
			if (lastException instanceof FileNotFoundException) {
				sendStreamStateEvent("RECOVERED", pollingFileName, true);	// send recovery event only if there was unavailable exception before 
			}
			lastException = null;
			if (fileRecordsReader.getRecordCounter() > 0) {
				ctx.logDebug("Part of file '" + pollingFileName + "' has been parsed. Total records processed: " + fileRecordsReader.getRecordCounter() + 
						", skipped: " + fileRecordsReader.getSkippedCounter() + ", rejected: " + fileRecordsReader.getRejectedCounter() + ".");
			}
		} catch (Exception e) {
			// Sends or logs only when the exception class differs from the last one, e.g. three
			// FileNotFoundExceptions in a row send UNAVAILABLE once.
			if (lastException == null || lastException.getClass() != e.getClass()) {
				if (e instanceof FileNotFoundException) {
					sendStreamStateEvent("UNAVAILABLE", pollingFileName, true);
				} else {
					ctx.logError(e.getMessage());
					raiseException(e);
					sendStreamStateEvent("ERROR", pollingFileName, true); 
				}
			}
			// Remembered so the next iteration can suppress repeats or send RECOVERED.
			lastException = e;
		}
	}

	/**
	 * Processes file.
	 */
	private void doProcessFile(String fileName) {
		File file = new File(fileName);
		// Missing files are skipped quietly, which makes repeated polls of an absent file cheap.
		if (file.exists()) {
			FileResourceManagerFactory.FileResource resource = null;
			InputStream is = null;
			try {
				ctx.logInfo("File '" + fileName + "' is being parsed in polling mode...");
				long startProcessing = System.currentTimeMillis();
				// The file is held as a read-only resource for the whole read and released before
				// the events that follow.
				resource = FileResourceManagerFactory.acquireResource(file, IsolationLevel.READ_ONLY);
				// OPEN is sent before the stream is opened, so a failed open still follows OPEN
				// with ABORT.
				sendStreamStateEvent(StreamState.OPEN.name(), fileName, sendOpenStreamEvent);				
				is = new FileInputStream(new File(fileName));
				FileLinesReader fileLinesReader = fileDescriptorFactory.createFileLinesReader(new BufferedInputStream(is), encoding, true);
				// A fresh records reader per file, so the counters reported below cover this file
				// only.
				FileRecordsReader recordsReader = createFileRecordsReader();
				recordsReader.readSingleFile(fileLinesReader);
				long endProcessing = System.currentTimeMillis();
				// Closed and released before CLOSE, audit and the file-processed event, so these
				// see a released file.
				closeInputStreamAndReleaseResource(is, resource);
				is = null;
				resource = null;
				sendStreamStateEvent(StreamState.CLOSE.name(), fileName, sendCloseStreamEvent);
				if (auditEnabled) {
					// file.length() is taken here, after the read, so the audit records the size
					// at that time.
					writeAudit(file.getName(), file.length(), startProcessing, endProcessing, recordsReader.getRecordCounter(), recordsReader.getSkippedCounter(), recordsReader.getRejectedCounter()); 
				}
				EventSenders.sendFileProcessedEvent(file, datagramFactory, ctx, fileActionEventId);
				ctx.logInfo("File '" + fileName + "' has been parsed. Total records processed: " + recordsReader.getRecordCounter() + 
						", skipped: " + recordsReader.getSkippedCounter() + ", rejected: " + recordsReader.getRejectedCounter() + ".");
			} catch (Exception e) {
				// Any failure, including one from the events or audit after the read, is logged,
				// raised as a framework exception and ends with ABORT when enabled.
				ctx.logError(e.getMessage());
				raiseException(e);
				closeInputStreamAndReleaseResource(is, resource);
				is = null;
				resource = null;
				sendStreamStateEvent(StreamState.ABORT.name(), fileName, sendAbortStreamEvent);
			} finally {
				// Covers throwables that are not Exceptions and so skip the catch block; in the
				// other paths both locals are already null.
				closeInputStreamAndReleaseResource(is, resource);
				is = null;
				resource = null;
			}
		} else {
			ctx.logDebug("Specified file '" + fileName + "' does not exist. Skipping...");
		}
	}
	
	/**
	 * Closes input stream and file resource if passed.
	 * @param inputStream
	 * @param resource
	 */
	private void closeInputStreamAndReleaseResource(InputStream inputStream, FileResourceManagerFactory.FileResource resource) {
		// Close failures are ignored so that the resource below is still released.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {}
		}
		if (resource != null) {
			FileResourceManagerFactory.releaseResource(resource);
		}
	}
	
	/**
	 * Creates file records reader.
	 * @return				new instance of the records reader.
	 */
	private FileRecordsReader createFileRecordsReader() {
		// Each call yields a new reader, so stream mode builds one per opened stream and poll mode
		// one per file.
		FileRecordsReader recordsReader = fileDescriptorFactory.createFileRecordsReader();
		recordsReader.setRecordLimit(recordLimit);
		recordsReader.setExceptionStrategy(new FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy() {
			
			@Override
			public FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy.StrategyAction onException(FileDescriptorFactory.FileDescriptorProcessingException exception) {
				// Rejected records are logged as errors, other record actions at debug; continuing
				// means a bad record never stops the rest of the file.
				if (exception.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED) {
					ctx.logError(exception.getMessageForLog());
				} else {
					ctx.logDebug(exception.getMessageForLog());
				}
				return FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy.StrategyAction.CONTINUTE;
			}
		});
		recordsReader.setRecordListener(new FileDescriptorFactory.RecordListener() {
			
			@Override
			public void onRecord(Object recordObject, AbstractRecordTypeDefinition recordDefinition) {
				// Null record objects are skipped without an event.
				if (recordObject != null) {
					// The event id comes from each record type definition; the cast holds because
					// doInit rejects untyped record definitions.
					String eventId = ((RecordTypeDefinition) recordDefinition).getEventId();
					try {
						DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent(eventId);
						event.setData(recordObject);
						// A failed raise is logged and reading goes on with the next record.
						ctx.raiseEvent(event, 0);
						ctx.logDebug("Actionable Event [" + eventId + "] raised with '" + recordDefinition.getTypeKey() + "' record.");
					} catch (Exception e) {
						ctx.logError("Raise of actionable event [" + eventId + "] failed. " + e.getMessage());
					}
				}
			}
			
			@Override
			public void onGroupRecord(Object recordObject, String type, String key) {
				// Group events are off while the id is empty, which is the generated default.
				if (recordGroupEventId != null && recordGroupEventId.length() > 0) {
					try {
						MapEvent mapEvent = (MapEvent) EventDatagramFactory.getInstance().createEvent(recordGroupEventId);
						// Position carries the group boundary type passed by the reader.
						mapEvent.setString("Position", type);
						if (fileDescriptor.getRecordGroupAnnotations() != null ) {
							for(Map.Entry<String, String> entry : fileDescriptor.getRecordGroupAnnotations().entrySet()) {
								// Each annotation maps an event field name to a path that is
								// evaluated on the group's record object.
								Object value = fileDescriptorFactory.getSdrManager().getValueAtPath(entry.getValue(), recordObject);
								mapEvent.setObject(entry.getKey(), value);
							}
						}
						ctx.raiseEvent(mapEvent, 0);
						ctx.logDebug("Event [" + recordGroupEventId + "] raised for " + type + " of record '" + key + "' group.");
					} catch (Exception e) {
						ctx.logError("Unable to raise record group event [" + recordGroupEventId + "]. " + e.getMessage());
					}
				}
			}
		});
		return recordsReader;
	}
	
	/**
	 * Writes audit of processed file into DB, if audit is enabled
	 * @param fileName
	 * @param fileSize
	 * @param processingStart
	 * @param processingEnd
	 * @param processedRecords
	 * @param skippedRecords
	 * @param rejectedRecords
	 * @throws FabricComponentAccessorException
	 */
	private void writeAudit(String fileName, long fileSize, long processingStart, long processingEnd, int processedRecords, int skippedRecords, int rejectedRecords) throws FabricComponentAccessorException {
		// The accessor exists only when audit was enabled and checkAuditCollection succeeded.
		if (auditDsAccessor != null) {
			try {
				// Updates the file's existing audit row first, keyed by file name, so reprocessing
				// the same file overwrites its row.
				RowSet rowSet = auditDsAccessor.executeQuery("update [" + auditDataspace + "].[" + auditCollection + "] " +
							"set FileSize=?, ProcessingStart=?, ProcessingEnd=?, ProcessedRecords=?, SkippedRecords=?, " +
							"RejectedRecords=? where FileName=?", 
							new Object[] {fileSize, new Timestamp(processingStart), new Timestamp(processingEnd), processedRecords, skippedRecords, rejectedRecords, fileName});
				// The first column of the result is read as the count of updated rows; with no row
				// or a count of 0 a new row is inserted.
				if (!rowSet.next() || rowSet.getInt(1) == 0) {	// update not matched any records
					// The values are positional, so their order must match the column order that
					// checkAuditCollection creates.
					auditDsAccessor.executeQuery("insert into [" + auditDataspace + "].[" + auditCollection + "] " +
							"values(?, ?, ?, ?, ?, ?, ?)",
							new Object[] {fileName, fileSize, new Timestamp(processingStart), new Timestamp(processingEnd), processedRecords, skippedRecords, rejectedRecords});
				}
			} catch (Exception e) {
				// Audit errors are logged and not rethrown, so a failed audit does not abort file
				// processing.
				ctx.logError("Unable to write audit for processed file '" + fileName + "'. " + Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doInit() {
		try	{
			super.doInit();
			// Init fails when no dispatch model is configured, because every later step depends on
			// it.
			if (!sco.getServiceConfigurationProperties().hasProperty("source.dispatch.model")) {
				throw new RuntimeException("Source Dispatch Model should be specified.");
			}
			dispatchModel = SourceDispatchModel.valueOf(ctx.lookupEnumProperty("source.dispatch.model"));
			ctx.logInfo("Source Dispatch Model : " + dispatchModel);
			// Polling settings are read only for the two daemon models and keep their defaults
			// otherwise.
			if (dispatchModel == SourceDispatchModel.FILE_POLL || dispatchModel == SourceDispatchModel.FILE_STREAM) {
				pollingInterval = ctx.lookupNumericProperty("polling.interval"); 
				ctx.logDebug("Polling Interval : " + pollingInterval);
				pollingFileName = ctx.lookupStringProperty("polling.file.name"); 
				ctx.logDebug("Polling File Name : " + pollingFileName);
			}
			if (dispatchModel == SourceDispatchModel.FILE_STREAM) {
				// Start position and the no-content timeout are read only for FILE_STREAM.
				startFilePosition = StartFilePosition.valueOf(ctx.lookupEnumProperty("start.file.position"));
				noContentAlertTimeout = ctx.lookupNumericProperty("no.content.alert.timeout").intValue();
			}
			streamStateEventId = ctx.lookupStringProperty("stream.state.eventid"); 
			ctx.logDebug("Stream State Event Id : [" + streamStateEventId + "]");
			fileActionEventId = ctx.lookupStringProperty("file.action.eventid"); 
			ctx.logDebug("File Action Event Id : [" + fileActionEventId + "]");
			recordGroupEventId = ctx.lookupStringProperty("file.record.group.eventid"); 
			ctx.logDebug("Record Group Event Id : [" + recordGroupEventId + "]");
			// encoding stays null unless the property exists and has a value.
			if (sco.getServiceConfigurationProperties().hasProperty("encoding") && sco.getServiceConfigurationProperties().getProperty("encoding") != null) {
				encoding = ctx.lookupStringProperty("encoding"); 
				ctx.logInfo("Encoding for parsing file : " + encoding);
			}
			ObjectPropertyValue fileMetadataProperty = ctx.lookupObjectProperty("file.descriptor");
			// The descriptor is loaded inside an object store transaction that is committed right
			// after, also when the load fails.
			SemanticObjectReferenceStore.beginXact(ctx);
			try {
				fileDescriptor = (FileDescriptor) SemanticObjectReferenceStore.loadObject(fileMetadataProperty); 
			} finally {
				SemanticObjectReferenceStore.commitXact();
			}
			ctx.logInfo("File Descriptor " + fileMetadataProperty.getObjectName() + " at " + fileMetadataProperty.getReferenceContext().toString() + " is loaded.");
			// A non-empty delimiter means delimited mode, otherwise positional mode.
			if (fileDescriptor.getDelimiter() != null && fileDescriptor.getDelimiter().length() > 0) {
				ctx.logInfo("Delimited file mode. Delimiter: '" + fileDescriptor.getDelimiter() + "'.");
			} else {
				ctx.logInfo("Delimited is not specified. Positional file mode.");
			}

			// Every lines and records reader is later created from this factory, so it must be
			// initialised before the service starts.
			fileDescriptorFactory = new FileDescriptorFactory();
			fileDescriptorFactory.init(fileDescriptor, context.getSystemClassLoaderChain(), context);
			fileDescriptorFactory.setLogger(ctx.getLogger());
			// Untyped record definitions are refused at init because onRecord casts every
			// definition to RecordTypeDefinition.
			FileDescriptorRecord untypedRecord = fileDescriptor.getRecords().stream().
					filter(r -> r instanceof UntypedRecordTypeDefinition).
					findAny().orElse(null); 
			if (untypedRecord != null) {
				throw new ServiceConfigurationException("File reader service doesn't support untyped record types like '" + untypedRecord.getTypeName() + "'.");
			}
			sendOpenStreamEvent = ctx.lookupBooleanProperty("raise.open.stream.event");
			ctx.logDebug("Sending of open stream event enabled : " + sendOpenStreamEvent); 
			sendCloseStreamEvent = ctx.lookupBooleanProperty("raise.close.stream.event");
			ctx.logDebug("Sending of close stream event enabled : " + sendCloseStreamEvent);
			sendAbortStreamEvent = ctx.lookupBooleanProperty("raise.abort.stream.event");
			ctx.logDebug("Sending of abort stream event enabled : " + sendAbortStreamEvent);
			// record.limit is optional; a value of 0 or less is not logged.
			if (sco.getServiceConfigurationProperties().hasProperty("record.limit")) {
				recordLimit = ctx.lookupNumericProperty("record.limit");
				if (recordLimit > 0) {
					ctx.logInfo("Record limit is set to " + recordLimit + " records.");
				}
			}
			if (sco.getServiceConfigurationProperties().hasProperty("audit.enabled")) {
				auditEnabled = ctx.lookupBooleanProperty("audit.enabled");
				// Audit needs both names; checkAuditCollection opens the accessor and may create
				// the dataspace and table.
				if (auditEnabled) {
					auditDataspace = ctx.lookupStringProperty("audit.dataspace");
					auditCollection = ctx.lookupStringProperty("audit.collection");
					checkAuditCollection();
					ctx.logInfo("Processed file audit enabled. Audit dataspace : " + auditDataspace + ", audit collection : " + auditCollection + ".");
				}
			}
			datagramFactory = EventDatagramFactory.getInstance();
		} catch (ServiceConfigurationException e) {
			// Configuration errors are wrapped without the Trace log that other failures get.
			throw new RuntimeException(e);
		} catch (Exception e) {
			Trace.logException(this, e, true);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void start() throws ServiceFrameworkException {
		// Only the daemon models start the repeat loop; any other model just becomes active for
		// processFile.
		if (dispatchModel == SourceDispatchModel.FILE_POLL || dispatchModel == SourceDispatchModel.FILE_STREAM) 
			super.start();
		else
			super.activated = true;	// event reader is always activated
	}

	@Override
	public void resume() throws ServiceFrameworkException {
		if (dispatchModel == SourceDispatchModel.FILE_POLL || dispatchModel == SourceDispatchModel.FILE_STREAM) 
			super.resume();
		else 
			super.activated = true;	// event reader is always activated
	}
	
	@Override
	public void stop() throws ServiceFrameworkException {
		// FILE_POLL needs no cleanup since doProcessFile closes everything per file.
		if (dispatchModel == SourceDispatchModel.FILE_POLL) {
			super.stop();
		} else if (dispatchModel == SourceDispatchModel.FILE_STREAM) {
			// The loop is stopped first, then the tail readers are finished and closed.
			super.stop();
			if (fileRecordsReader != null) {
				fileRecordsReader.finish();
			}
			if (inputStream != null) {
				// CLOSE is sent only when a stream was actually opened.
				sendStreamStateEvent(StreamState.CLOSE.name(), pollingFileName, sendCloseStreamEvent);
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			} finally {
				// Clearing the fields makes the next iteration after a restart open a new stream
				// and send OPEN again.
				inputStream = null;
				fileRecordsReader = null;
				fileLinesReader = null;
			}
		} else 
			super.activated = false;
	}

	@Override
	public void suspend() throws ServiceFrameworkException {
		if (dispatchModel == SourceDispatchModel.FILE_POLL || dispatchModel == SourceDispatchModel.FILE_STREAM) 
			super.suspend();
		else
			super.activated = false;
	}

	@Override
	public void destroy() throws ServiceFrameworkException {
		// The audit accessor opened in doInit is closed before the base class is destroyed.
		if (auditDsAccessor != null) {
			auditDsAccessor.close();
			auditDsAccessor = null;
		}
		super.destroy();
	}

	/**
	 * Sends stream state event, indicating opening or closing of stream.
	 * @param text				stream state
	 * @param filename			name of the file the state refers to
	 * @param sendStreamEvent	if false, no event is sent
	 */
	public void sendStreamStateEvent(String text, String filename, boolean sendStreamEvent) {
		try	{
			if (sendStreamEvent) {
				// streamStateEventId must name a MapEvent prototype; any failure, including a bad
				// cast, is only traced.
				MapEvent event = (MapEvent) datagramFactory.createEvent(streamStateEventId);
				event.setString("StreamState", text);
				event.setString("Filename", filename); 
				ctx.raiseEvent(event, 0);
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
		}
	}
	
	/**
	 * Raises exception.
	 * 
	 * @param exception			exception to be raised
	 */
	private void raiseException(Exception exception) {
		try {
			// The original exception's message is wrapped with SEVERE severity; failures to raise
			// it are only traced.
			ServiceFrameworkException ex = new ServiceFrameworkException(6002, exception.getMessage());
			ex.setSeverity(Severity.SEVERE);
			ctx.raiseException(ex);
		} catch (Exception e) {
			Trace.logError(this, e.getMessage());
		}		
	}

	/**
	 * Checks that audit collection exists. If it doesn't, creates it.
	 * @throws Exception
	 */
	private void checkAuditCollection() throws Exception {
		DataspaceManager manager = RuntimeContext.getInstance().getDataspaceManager();
		// A missing audit dataspace is created as a global TSPACE dataspace.
		if (!manager.existsDataspace(auditDataspace)) 							// dataspace doesn't exist -> create
			manager.createDataspace(DataspaceType.TSPACE, auditDataspace, EventScope.GLOBAL);
		auditDsAccessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, auditDataspace);
		// A null or unavailable accessor fails init, which doInit wraps as a RuntimeException.
		if (auditDsAccessor == null || !auditDsAccessor.isAvailable()) 
			throw new com.alvitra.repository.IllegalStateException("Unable to open accessor to dataspace with audit.");
		// Creating the table with if not exists makes this safe to repeat on every init.
		SLResponse response = auditDsAccessor.invokeLanguageRequest("create persistent table if not exists [" + auditCollection + "] (" + 	// collection doesn't exists -> create it
				"   FileName string, FileSize long, ProcessingStart sqltimestamp, " +
				"ProcessingEnd sqltimestamp, ProcessedRecords int, SkippedRecords int, RejectedRecords int) ");
		if (response == null || !response.isOK()) 						// collection snapshot not initialized
			throw new com.alvitra.repository.IllegalStateException("Unable to initialize snapshot collection.");
	}
	
	/**
	 * Loads class dynamically based on fully qualified name
	 * 
	 * @param className			fully qualified name of the class
	 * @return					loaded class
	 * @throws Exception
	 */
	protected Class<?> loadClass(String className) throws Exception {
		// Classes are loaded through the package manifest's class loader.
		return ClassUtils.loadClass(className, ctx.getPackageManifestManager().getManifestClassLoader());
	}

	/**
	 * Instantiates class using ReflectionProvider.
	 * 
	 * @param clazz				class to be instantiated
	 * @return					instance of the class
	 * @throws Exception
	 */
	protected Object instantiateClass(Class<?> clazz) throws Exception	{
		return ReflectionProvider.getInstance().newInstance(clazz);
	}
		
	/**
	 * Generates service Configuration Object for FileReader service.
	 * 
	 * @return				SCO instance.
	 * @exception 			generation error.
	 */
	public static ServiceConfigurationObject generateSco() throws Exception {
		RuntimeContext.getInstance();
		// The prototypes must be registered before createEvent("event.file") below and before the
		// defaults that refer to them.
		SDOUtils.addEventPrototype("FileEvent", "event.file");
		SDOUtils.addEventPrototype("FileEvent", "event.file.parsed");
		SDOUtils.addEventPrototype("DataEvent", "event.file.record");
		SDOUtils.addEventPrototype("MapEvent", "event.stream.state.changed");
		
		// A prototype configuration named FileReader for this class, with the properties below
		// added to it.
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", "FileReader", false); 
		sco.setServiceClassName(FileReader.class.getName()); 
		sco.setServiceDescription("Parses file and creates event stream out of it.");
		sco.setServiceDisplayName("File Reader"); 
		sco.setInvokeMode(InvokeMode.ASYNC);
		
		// Binds the processFile method to event.file requests, with no response object beyond the
		// completion event.
		EventHandler handler = new EventHandler(sco, "processFile", "ParseRequestHandler");
		EventDatagram prototype = EventDatagramFactory.getInstance().createEvent("event.file");
		handler.bindRequestEvent(prototype);
		handler.bindVoidResponseObject("event.file.parsing.completed");
		sco.addEventHandler(handler);

		ServiceConfigurationProperty prop = null;
		prop = sco.createProperty("source.dispatch.model", ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Source Dispatch Model");  
		prop.setDescription("Specifies source dispatch model, whether poll specified folder for file or wait an event request.");  
		// The range lists all three dispatch models; the default below runs the service in
		// event-request mode.
		prop.setRange(SourceDispatchModel.FILE_POLL + "," + SourceDispatchModel.RAISED_EVENT + "," + SourceDispatchModel.FILE_STREAM);
		prop.setValue(SourceDispatchModel.RAISED_EVENT.name());
		sco.addProperty(prop);

		prop = sco.createProperty("polling.file.name", ServicePropertyType.STRING, null);
		prop.setLabel("Polling File Name");  
		prop.setDescription("Specifies name (mask) of the file for polling.");  
		// Empty by default, so a daemon model needs a file name configured.
		prop.setValue("");
		sco.addProperty(prop);
		
		prop = sco.createProperty("polling.interval", ServicePropertyType.NUMERIC, null);
		prop.setLabel("Polling Interval");  
		prop.setDescription("Specifies polling interval.");  
		// Interval in milliseconds, used both for poll waits and between stream reads.
		prop.setValue(1000);
		sco.addProperty(prop);

		prop = sco.createProperty("file.action.eventid", ServicePropertyType.STRING, null);
		prop.setLabel("File Action Event Id");  
		prop.setDescription("Specifies Event Id of FileEvent which will be emitted once file is parsed.");
		prop.setValue("event.file.parsed");
		sco.addProperty(prop);
			
		prop = sco.createProperty("encoding", ServicePropertyType.STRING, null);
		prop.setLabel("File Encoding");  
		prop.setDescription("Specifies encoding of file to be parsed.");  
		prop.setValue("ISO-8859-1");
		sco.addProperty(prop);

		prop = sco.createProperty("stream.state.eventid", ServicePropertyType.STRING, null);
		prop.setLabel("Stream State Event Id");  
		prop.setDescription("Specifies EventId of the MapEvent with StreamState and Filename which is sent on stream state change." +
				"Additionally to values of StreamState enum the following values added: UNAVAILABLE, RECOVERED, NO_CONTENT, TRUNCATED and ERROR.");  
		prop.setValue("event.stream.state.changed");
		sco.addProperty(prop);

		prop = sco.createProperty("raise.abort.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Abort Stream Event");  
		prop.setDescription("Specifies whether StreamState should be sent in case of stream abort.");
		prop.setValue(true);
		sco.addProperty(prop);
		
		prop = sco.createProperty("raise.open.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Open Stream Event");  
		prop.setDescription("Specifies whether StreamState should be sent in case of stream opened."); 
		prop.setValue(true);
		sco.addProperty(prop);
		
		prop = sco.createProperty("raise.close.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Close Stream Event");  
		prop.setDescription("Specifies whether StreamState should be sent in case of stream closed.");
		prop.setValue(true);
		sco.addProperty(prop);

		prop = sco.createProperty("file.record.group.eventid", ServicePropertyType.STRING, null);
		prop.setLabel("Record Group Event Id");  
		prop.setDescription("Specifies EventId of the MapEvent which is sent when a new group is started.");
		// Empty by default, which keeps record-group events off.
		prop.setValue("");
		sco.addProperty(prop);
			
		prop = sco.createProperty("file.descriptor", ServicePropertyType.OBJECT, null); 
		prop.setLabel("File Descriptor");
		prop.setDescription("Specifies file descriptor with file meta information."); 
		// Points to an object named fileDescriptor in the file descriptor namespace, which doInit
		// loads.
		prop.setValue(new ObjectPropertyValue("fileDescriptor", "FileDescriptor", new ReferenceContext(new ReferenceContext(null,  null), FileDescriptor.FILE_DESCRIPTOR_OBJECTS_NAMESPACE))); 
		sco.addProperty(prop);

		prop = sco.createProperty("record.limit", ServicePropertyType.NUMERIC, null);
		prop.setLabel("Record Limit");  
		prop.setDescription("Specifies maximum number of records which should be read from the file.");  
		// 0 is the default value passed to each records reader.
		prop.setValue(0l);
		sco.addProperty(prop);

		prop = sco.createProperty("audit.enabled", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Audit Enabled");  
		prop.setDescription("Specifies whether the audit for processed file need to be written.");  
		prop.setValue(false);
		sco.addProperty(prop);

		prop = sco.createProperty("audit.dataspace", ServicePropertyType.STRING, null);
		prop.setLabel("Audit Dataspace Name");  
		prop.setDescription("Specifies dataspace where audit information should be stored.");
		prop.setValue("");
		sco.addProperty(prop);
		
		prop = sco.createProperty("audit.collection", ServicePropertyType.STRING, null);
		prop.setLabel("Audit Collection Name");  
		prop.setDescription("Specifies collection name where audit information should be stored.");
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("start.file.position", ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Start File Position");  
		prop.setDescription("Specifies file position where to start reading in case of FILE_STREAM dispatch model.");
		prop.setRange(StartFilePosition.HEAD.name() + "," + StartFilePosition.TAIL.name());		
		// HEAD is the default start position; it matters only for FILE_STREAM.
		prop.setValue(StartFilePosition.HEAD.name());
		sco.addProperty(prop);
		
		prop = sco.createProperty("no.content.alert.timeout", ServicePropertyType.NUMERIC, null);
		prop.setLabel("No Content Alert Timeout");  
		prop.setDescription("Specifies time in seconds to wait since last data was read from the file and before sending alert. Value of 0 means don't send.");  
		// Seconds; 0 keeps the no-content alert off.
		prop.setValue(0);
		sco.addProperty(prop);

		sco.addActionableEvent("event.file.parsed");
		sco.addActionableEvent("event.file.record");	// default event; record definitions may specify other event ids
		sco.addActionableEvent("event.stream.state.changed");
		return sco;
	}
}
