/*
 * Writes each inbound object or event to a configured file, appending, replacing or creating it.
 * doInit reads the configuration once into fields and builds an XML or JSON serializer.
 * writeToFile then opens the named file, takes an exclusive lock, truncates it or seeks to its
 * end, and writes either the whole object or, when event.payload is set, only the event's payload
 * through a per-type dispatch. Every write helper encodes through getWriteData, which chooses the
 * encoding from outputFormat, and syncs the descriptor after writing. generateSco declares the
 * handler and the properties that doInit and writeToFile read.
 */
package com.alvitra.service.file.evSink;

import com.alvitra.Trace;
import com.alvitra.lib.file.DefaultFSCustomSerializer;
import com.alvitra.lib.file.FSCustomSerializer;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractCancellableService;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds its configuration in instance fields filled by doInit, so doInit has to run before
 * writeToFile. The serializer field stays null unless outputFormat is XML or JSON, and
 * customSerializer is only created lazily in SPECIFIC mode.
 */
public class FileWriter extends AbstractCancellableService{

	/**
	 * doInit overwrites these initial values in both branches of each check, except
	 * customSerializerName, which stays empty when custom.serializer is absent or the format is
	 * not SPECIFIC.
	 */
	private AppendMode appendMode = AppendMode.APPEND;
	private OutputFormat outputFormat = OutputFormat.SPECIFIC;
	private boolean eventPayload = false;
	/**
	 * Empty, null or "default" in any case means the platform default charset; see
	 * isDefaultCharset.
	 */
	private String charset = "";
	private String customSerializerName = "";
	/**
	 * Built on the first SPECIFIC-mode write and reused by every later call.
	 */
	private FSCustomSerializer customSerializer = null;
	private TextSerializer serializer = null;
	
	/**
	 * Printed above the before and after images of delta and row-change events.
	 */
	private static final String beforeHeader = "===================   BEFORE   ====================";
	private static final String afterHeader = "===================   AFTER    ====================";
	private static final String lineSepar = System.getProperty("line.separator");
	/**
	 * Two platform line separators appended after XML and raw SPECIFIC byte payloads, for example
	 * 4 bytes with CRLF or 2 bytes with LF.
	 */
	private static final byte[] doubleLineSeparBytes = (lineSepar + lineSepar).getBytes();
	
	protected void doInit() throws ServiceFrameworkException {
		
		try {
			// AppendMode.valueOf throws IllegalArgumentException for a value outside the enum,
			// which is not a ServiceConfigurationException and so is not caught below.
			if (ctx.existsProperty("append.mode")) {
				appendMode = AppendMode.valueOf(ctx.lookupEnumProperty("append.mode"));
				ctx.logInfo("Append mode parameter is set to : " + appendMode);								 
			} else {
				appendMode = AppendMode.APPEND;
				ctx.logInfo("Append Mode property not found. Set to APPEND.");
			}
			
			if (ctx.existsProperty("output.format")) {
				outputFormat = OutputFormat.valueOf(ctx.lookupEnumProperty("output.format"));
				ctx.logInfo("Output Format parameter is set to : " + outputFormat);								 
			} else {
				// An absent output.format gives JSON here, so the field's initial SPECIFIC value
				// never survives doInit.
				outputFormat = OutputFormat.JSON;
				ctx.logInfo("Output Format property not found. Set to JSON.");
			}
			
			if (ctx.existsProperty("event.payload")) {
				eventPayload = ctx.lookupBooleanProperty("event.payload");
				ctx.logInfo("Event Payload parameter is set to : " + eventPayload);								 
			} else {
				eventPayload = false;
				ctx.logInfo("Event Payload property not found. Set to false");
			}
			
			// custom.serializer is read only in SPECIFIC mode; XML and JSON ignore it.
			if (outputFormat == OutputFormat.SPECIFIC) {
				if (ctx.existsProperty("custom.serializer")) {
					customSerializerName = ctx.lookupStringProperty("custom.serializer");
					ctx.logInfo("Custom Serilizer parameter is set to : " + customSerializerName);								 
				} else {
					ctx.logInfo("Custom Serilizer property not found. Set to default.");
				}				
			}	
			
			if (ctx.existsProperty("charset")) {
				charset = ctx.lookupStringProperty("charset");
				ctx.logInfo("Charset parameter is set to : " + charset);								 
			} else {
				charset = "";
				ctx.logInfo("Charset property not found. Set to default.");
			}				
			
			
			// Only XML and JSON get a shared serializer; SPECIFIC leaves it null and relies on
			// customSerializer, raw bytes or RowSetPrinter at write time.
			switch(outputFormat) {				
				case XML : 
					XSerializerFactory factory = context.getXSerializerFactory();
					XSerializer xSerializer = factory.createSerializer("FileWriterSerializer");
					// The XML serializer is told to map the SemanticType attribute to the name
					// class.
					xSerializer.mapAttribute("SemanticType", "class");
					serializer = xSerializer;
					break;
				case JSON :
					// JSON output is pretty-printed, and unlike XML, getWriteData adds no trailing
					// blank line after it.
					serializer = context.getJSONSerializerFactory().getDefaultSerializer().withPrettyPrint(true);
					break;
				default : break;
			}

		} catch  (ServiceConfigurationException error) {
			ctx.logError("Unable to initialize service. " + error.getMessage());
			throw new ServiceFrameworkException(6065, error.getMessage());
		}
	}
	
	/**
	 * Writes one inbound object to the file named by file.name and returns a FileEvent recording
	 * that file and whether it was CREATED or MODIFIED. Any failure in the write path, including a
	 * NEW-mode collision or an unknown event type, is logged and rethrown as
	 * ServiceFrameworkException 6108.
	 */
	public FileEvent writeToFile(Object object) throws ServiceFrameworkException {

		RandomAccessFile file = null;
		FileLock fileLock = null;				
		
		File fileObject = null;		
		FileState fileStatus = null;

		try {

			if (outputFormat == OutputFormat.SPECIFIC) {			
				
				// Resolved once. An empty name or "default" selects DefaultFSCustomSerializer. Any
				// other value is loaded as a class name through the system class loader chain and
				// cast, so a class that is not an FSCustomSerializer fails here with
				// ClassCastException.
				if (customSerializer == null) {				
					
					if (customSerializerName.isEmpty() || customSerializerName.equalsIgnoreCase("default")) {
						 customSerializer = new DefaultFSCustomSerializer();
					} else {
						customSerializer = (FSCustomSerializer) ReflectionProvider.getInstance().newInstance(context.getSystemClassLoaderChain().loadClass(customSerializerName));
					}
				}				
				ctx.logDebug("Custom Serializer: " + customSerializer.getClass().getCanonicalName());
			}	
			
			// file.name is looked up on every call rather than cached in doInit.
			String fileName = ctx.lookupStringProperty("file.name");
			fileObject = new File(fileName);

			// Existence is checked before opening because opening with "rw" creates the file. NEW
			// mode refuses an existing file; otherwise the result is reported as MODIFIED.
			if (fileObject.exists()){
				if ( appendMode == AppendMode.NEW ) {
					throw new IOException("File '" + fileObject.getAbsolutePath() + "' already exist. Can't create.");
				}
				fileStatus = FileState.MODIFIED;				
			} else {
				ctx.logDebug("File '" + fileObject.getAbsolutePath() + "' does not exist. Will be created.");
				fileStatus = FileState.CREATED;
			} 
				
			file = new RandomAccessFile(fileObject, "rw");
			FileChannel fileChannel = file.getChannel();			
			// lock() takes an exclusive lock on the whole file and blocks until any lock held by
			// another process is released. A second overlapping lock from this same JVM throws
			// OverlappingFileLockException instead.
			fileLock = fileChannel.lock();
			ctx.logDebug("File '" + fileObject.getAbsolutePath() + "' opened for writing.");
			
			// An empty file needs neither step. REPLACE truncates existing content, and the other
			// modes seek to the end so that new bytes follow the old data.
			if (file.length() > 0) {
				if ( appendMode == AppendMode.REPLACE ) {
					file.setLength(0);
					ctx.logDebug("File '" + fileObject.getAbsolutePath() + "' truncated.");
				} else {
					file.seek(file.length());
				}
			} 
		
			// With event.payload set, only the event's inner data is written; otherwise the whole
			// object is encoded. A null result from getWriteData writes nothing and still reports
			// success.
			if (eventPayload) {
				if (object instanceof ImmutableEventDatagram) {
					writeEventPayload((ImmutableEventDatagram) object, file);
				} else {
					throw new ServiceFrameworkException(6108, "Incomming object is not Event, but Event Payload property is true.");
				}
			} else {
				// The static type here is Object, so Java picks the Object overload of
				// getWriteData even when object is a byte array.
				byte[] data = getWriteData(object);	
				if (data != null) {
					file.write(data);
					file.getFD().sync();					
				}
			}

		} catch (Exception error) {
			ctx.logError("Unable to write incoming content into the file. " + error.getMessage());
			Trace.logException(this, error, true);
			throw new ServiceFrameworkException(6108, error.getMessage());
		} finally {
	        // The lock is released before the file is closed, and a failure here is also rethrown
	        // as exception 6108.
	        try {
				if (fileLock != null) {
					fileLock.release();
				}
				
				if (file != null) {
					file.close();
				}				
			} catch (Exception error) {
				ctx.logError("Unable to release the file. " + error.getMessage());
				Trace.logException(this, error, true);
				throw new ServiceFrameworkException(6108, error.getMessage());
			}
		}
			
		// Reached only after a successful write and close. The response event is created under the
		// writeToFile handler name.
		try { 
			ctx.logInfo("Incoming data succesfully written to '" + fileObject.getAbsolutePath() + "' file.");
			FileEvent resultFileEvent = (FileEvent)ctx.createResponseEvent("writeToFile");
			resultFileEvent.init(fileObject , fileStatus);
			return resultFileEvent;
		} catch (Exception error) {
			ctx.logError("Unable to create result FileEvent. " + error.getMessage());
			Trace.logException(this, error, true);
			throw new ServiceFrameworkException(6108, error.getMessage());			
		}
	}

	/**
	 * Dispatches on the event's concrete type with instanceof in a fixed order, so an object
	 * matching several of these types is handled by the first match. Each branch extracts the
	 * payload and hands it to a helper that encodes and syncs it. An unlisted type raises
	 * exception 6108.
	 */
	private void writeEventPayload(ImmutableEventDatagram event, RandomAccessFile file) throws ServiceFrameworkException, IOException, SerializerException, SecurityViolationException, SDOException {
		
		if (event instanceof AcknowledgementEvent) {				
			writeEventData(((AcknowledgementEvent)event).getData(), file);
		} else if (event instanceof AuditEvent) {
			writeEventData(((AuditEvent)event).getAuditData(), file);
		} else if (event instanceof BytesEvent) {
			writeEventBytes(((BytesEvent)event).getBytes(), file);
		} else if (event instanceof DataEvent) {
			writeEventData(((DataEvent)event).getData(), file);
		} else if (event instanceof DeltaEvent) {				
			writeDeltaEvent((DeltaEvent)event, file);
		} else if (event instanceof ExceptionEvent) {
			writeEventData(((ExceptionEvent)event).getErrorMessage(), file);
		} else if (event instanceof FileEvent) {				
			writeEventBytes(((FileEvent)event).getFileData(), file);
		} else if (event instanceof MapEvent) {
			writeMapEvent((MapEvent)event, file);
		} else if (event instanceof OpaqueEvent) {
			writeEventData(((OpaqueEvent)event).getData(), file);
		} else if (event instanceof StreamStateEvent) {
			writeEventData(((StreamStateEvent)event).getStateMessage(), file);							
		} else if (event instanceof TextEvent) {
			writeEventData(((TextEvent)event).getText(), file);
		} else if (event instanceof XMLEvent) {
			writeXMLEvent((XMLEvent)event, file);
		} else if (event instanceof XMPPEvent) {
			writeEventData(((XMPPEvent)event).getData(), file);				
		} else if (event instanceof RowEvent) {
			writeRowEvent((RowEvent)event, file);				
		} else if (event instanceof RowArrayEvent) {				
			writeRowArrayEvent((RowArrayEvent)event, file);
		} else if (event instanceof RowChangeEvent) {				
			writeRowChangeEvent((RowChangeEvent)event, file);
		} else if (event instanceof RowSetEvent) {				
			writeRowSetEvent((RowSetEvent)event, file);
		} else {
			throw new ServiceFrameworkException(6108, "Unknown event type. Unable to write it payload.");			
		}
	}
	
	/**
	 * Encodes with the Object overload, writes at the current file position, then forces the bytes
	 * to the device.
	 */
	private void writeEventData(Object eventData, RandomAccessFile file) throws SerializerException, IOException, ServiceFrameworkException {
		byte[] data = getWriteData(eventData);
		file.write(data);
		file.getFD().sync();
	}
	
	/**
	 * Uses the byte[] overload, so in SPECIFIC mode the raw bytes are written with two line
	 * separators and customSerializer is bypassed.
	 */
	private void writeEventBytes(byte[] bytes, RandomAccessFile file) throws SerializerException, IOException {
		byte[] data = getWriteData(bytes);		
		file.write(data);
		file.getFD().sync();
	}
	
	/**
	 * Writes each non-null image under its header, then one extra line separator; an event with
	 * neither image writes nothing. With both images present the file gets: BEFORE header, before
	 * data, AFTER header, after data, blank line.
	 */
	private void writeDeltaEvent(DeltaEvent event, RandomAccessFile file) throws IOException, SecurityViolationException, SDOException, SerializerException, ServiceFrameworkException {
		
		Object beforeData = event.getBeforeImage();
		if (beforeData != null) {
			// Header bytes use the platform default charset regardless of the charset property.
			file.write((beforeHeader + lineSepar).getBytes());
			writeEventData(beforeData, file);
		}
		
		Object afterData = event.getAfterImage();
		if (afterData != null) {
			file.write((afterHeader + lineSepar).getBytes());
			writeEventData(afterData, file);					
		}

		if (beforeData != null || afterData != null) {
			file.write(lineSepar.getBytes());
			file.getFD().sync();
		}
	}
	
	/**
	 * Copies the named entries into a HashMap and serializes that map, so entry order in the
	 * output follows HashMap iteration rather than the event's order.
	 */
	private void writeMapEvent(MapEvent event, RandomAccessFile file) throws IOException, SerializerException, SecurityViolationException, SDOException, ServiceFrameworkException {		
		HashMap<String, Object> map = new HashMap<String, Object>();
		Set<String> keys = event.getMapNames();
		for (String key: keys) {
			map.put(key, event.getObject(key));
		}
		writeEventData(map, file);
	}
	
	/**
	 * The XML text is written directly, ignoring outputFormat and any serializer, and followed by
	 * a blank line. A charset name that is not supported raises UnsupportedEncodingException.
	 */
	private void writeXMLEvent(XMLEvent event, RandomAccessFile file) throws IOException, SecurityViolationException {

		if (isDefaultCharset()) {
			file.write((event.getXML() + lineSepar + lineSepar).getBytes());
		} else {			
			file.write((event.getXML() + lineSepar + lineSepar).getBytes(charset));
		}
		file.getFD().sync();
	}
	
	/**
	 * In SPECIFIC mode the row is printed by RowSetPrinter onto a PrintStream that shares the
	 * file's descriptor, so the text lands at the current file position. XML and JSON serialize
	 * the row instead. A null row writes nothing.
	 */
	private void writeRowEvent(RowEvent event, RandomAccessFile file) throws IOException, SerializerException, SecurityViolationException, ServiceFrameworkException {		
		Row row = event.getRow();
		if (row != null) {
			if (outputFormat == OutputFormat.SPECIFIC) {
				RowSetPrinter printer = new RowSetPrinter();
				printer.setPrintStream(getPrintStream(file));
				printer.print(row);
				file.write(lineSepar.getBytes());
				file.getFD().sync();
			} else {
				writeEventData(row, file);
			}
		}
	}
	
	/**
	 * Follows the same scheme as writeRowEvent, applied to a whole row set.
	 */
	private void writeRowSetEvent(RowSetEvent event, RandomAccessFile file) throws IOException, SerializerException, SecurityViolationException, ServiceFrameworkException {		
		RowSet rowSet = event.getRowSet();
		if (rowSet != null) { 
			if (outputFormat == OutputFormat.SPECIFIC) {
				RowSetPrinter printer = new RowSetPrinter();
				printer.setPrintStream(getPrintStream(file));
				printer.print(rowSet);
				file.write(lineSepar.getBytes());
				file.getFD().sync();
			} else {
				writeEventData(rowSet, file);
			}
		}
	}

	/**
	 * In SPECIFIC mode one PrintStream is shared by both images. Other formats write header bytes
	 * and serialized rows straight to the file. A trailing line separator follows when at least
	 * one image exists.
	 */
	private void writeRowChangeEvent(RowChangeEvent event, RandomAccessFile file) throws IOException, SerializerException, SecurityViolationException, ServiceFrameworkException {

		PrintStream printStream = getPrintStream(file);

		Row rowBefore = event.getBeforeImage();
		if (rowBefore != null) {
			if (outputFormat == OutputFormat.SPECIFIC) {
				printStream.println(beforeHeader);
				RowSetPrinter printer = new RowSetPrinter();
				printer.setPrintStream(printStream);
				printer.print(rowBefore);
			} else {
				file.write((beforeHeader + lineSepar).getBytes());
				writeEventData(rowBefore, file);
			}
		}

		Row rowAfter = event.getAfterImage();
		if (rowAfter != null) {
			if (outputFormat == OutputFormat.SPECIFIC) {
				printStream.println(afterHeader);
				RowSetPrinter printer = new RowSetPrinter();				
				printer.setPrintStream(printStream);
				printer.print(rowAfter);
			} else {
				file.write((afterHeader + lineSepar).getBytes());
				writeEventData(rowAfter, file);
			}
		}

		if (rowBefore != null || rowAfter != null) {
			file.write(lineSepar.getBytes());
			file.getFD().sync();
		}
	}

	/**
	 * Follows the same layout as writeRowSetEvent, applied to a row array.
	 */
	private void writeRowArrayEvent(RowArrayEvent event, RandomAccessFile file) throws IOException, SerializerException, SecurityViolationException, ServiceFrameworkException {
		RowArray rowArray = event.getRowArray();
		if (rowArray != null) {
			if (outputFormat == OutputFormat.SPECIFIC) {
				RowSetPrinter printer = new RowSetPrinter();				
				printer.setPrintStream(getPrintStream(file));
				printer.print(rowArray);
				file.write(lineSepar.getBytes());
				file.getFD().sync();
			} else {
				writeEventData(rowArray, file);
			}
		}
	}
		
	/**
	 * Byte-array overload. XML and JSON serialize the array, while SPECIFIC keeps the bytes
	 * themselves and adds two line separators; for example, 3 payload bytes with LF separators
	 * give a 5-byte result.
	 */
	private byte[] getWriteData(byte[] bytes) throws SerializerException {
		
		byte[] data = null;
		
		switch(outputFormat) {
			case XML : 					
				data = addLineSeparator((serializer.serialize(bytes)).getBytes());
				break;
			case JSON : 				
				data = (serializer.serialize(bytes)).getBytes();				
				break;
			case SPECIFIC : 				
				data = addLineSeparator(bytes);				
				break;
			default : break;
		}
		
		return data;
	}
	
	/**
	 * Object overload. XML adds a trailing blank line after the serialized text, JSON adds
	 * nothing, and SPECIFIC delegates entirely to customSerializer, which writeToFile has already
	 * created. Serialized strings are encoded with the platform default charset, not the charset
	 * property.
	 */
	private byte[] getWriteData(Object object) throws SerializerException, ServiceFrameworkException {
		
		byte[] data = null;
		
		switch(outputFormat) {
			case XML : 					
				data = addLineSeparator((serializer.serialize(object)).getBytes());
				break;
			case JSON : 				
				data = (serializer.serialize(object)).getBytes();				
				break;
			case SPECIFIC : 				
				data = customSerializer.toByteArray(object);
				break;
			default : break;
		}
		
		return data;
	}
	
	/**
	 * Wraps the existing descriptor instead of opening the file again, so output shares the
	 * RandomAccessFile's position. Callers leave the stream unclosed because closing it would
	 * close that shared descriptor before writeToFile is done. An unsupported charset name raises
	 * UnsupportedEncodingException.
	 */
	private PrintStream getPrintStream(RandomAccessFile file) throws IOException {
		
		PrintStream printStream = null;
		
		if (isDefaultCharset()) {
			printStream = new PrintStream(new FileOutputStream(file.getFD()));			
		} else {
			printStream = new PrintStream(new FileOutputStream(file.getFD()), false, charset);
		}
		
		return printStream;
	}
	
	/**
	 * Returns true for null, empty or "default" in any case; any other value is used as a charset
	 * name.
	 */
	private boolean isDefaultCharset() {
		return charset == null || charset.isEmpty() || charset.equalsIgnoreCase("default");
	}
	
	/**
	 * Returns a new array holding the input followed by doubleLineSeparBytes, leaving the input
	 * unchanged.
	 */
	private byte[] addLineSeparator(byte[] array) {
		byte[] resultArr = new byte[array.length + doubleLineSeparBytes.length];
		System.arraycopy(array, 0, resultArr, 0, array.length);
		System.arraycopy(doubleLineSeparBytes, 0, resultArr, array.length, doubleLineSeparBytes.length);			
		return resultArr;
	}
	
	/**
	 * These accessors delegate to Version so the reported numbers come from one place.
	 */
	public int getMinorBuild(){
		return Version.getBuild();
	}
	
	public int getMajorVersion(){
		return Version.getMajorVersion();
	}
	
	public int getMinorVersion(){
		return Version.getMinorVersion();
	}
	
	public String getVersion() {
		return Version.getVersionString();
	}
	
	/**
	 * Builds this service's configuration description. It registers the FileEvent prototype name,
	 * sets the class and display text, and declares ASYNC invocation. It binds writeToFile to a
	 * handler whose request and response are both of the "event" semantic type, and declares the
	 * six properties that doInit and writeToFile read.
	 */
	public static ServiceConfigurationObject generateSco() throws Exception {
		
		RuntimeContext.getInstance();
		SDOUtils.addEventPrototype(FileEvent.class.getSimpleName(), "event.file.written");
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", Version.SERVICE_NAME, false);		
		sco.setServiceClassName(FileWriter.class.getName());
		sco.setServiceDescription("Creates a file from inbound event(s).");
		sco.setServiceDisplayName("File Writer");
		sco.setInvokeMode(InvokeMode.ASYNC);
		
		SemanticType eventSemType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("event");
				
		EventHandler handler = new EventHandler(sco, "writeToFile", "FileWritingHandler");
		handler.bindRequestObject("event.to.write", eventSemType); 
		handler.bindResponseObject("event.file.written", eventSemType);
		sco.addEventHandler(handler);
		
		ServiceConfigurationProperty prop = sco.createProperty("event.payload", ServicePropertyType.BOOLEAN,null);
		prop.setLabel("Event Payload Only");
		prop.setDescription("Specifies whether an event payload should be writen.");
		prop.setValue(false);
		sco.addProperty(prop);

		prop = sco.createProperty("charset", ServicePropertyType.STRING,null);
		prop.setLabel("Charset");
		prop.setDescription("Charset.");
		prop.setValue("");
		sco.addProperty(prop);
				
		prop = sco.createProperty("custom.serializer", ServicePropertyType.STRING,null);
		prop.setLabel("Custom Serializer");
		prop.setDescription("Custom Serializer.");
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("append.mode", ServicePropertyType.ENUMERATION,null);
		prop.setLabel("Append Mode");
		prop.setDescription("Specifies the file append mode.");
		// The range is a comma-separated list of enum names, "APPEND,NEW,REPLACE", which must
		// match AppendMode constants because doInit parses the chosen value with valueOf.
		prop.setRange(AppendMode.APPEND + "," + AppendMode.NEW + "," + AppendMode.REPLACE);
		prop.setValue(AppendMode.NEW.name());
		sco.addProperty(prop);
		
		prop = sco.createProperty("output.format", ServicePropertyType.ENUMERATION,null);
		prop.setLabel("Output Format");
		prop.setDescription("Specifies the file output format. ");
		prop.setRange(OutputFormat.JSON + "," + OutputFormat.XML  + "," + OutputFormat.SPECIFIC);
		// Defaults to SPECIFIC here, while doInit falls back to JSON only when the property is
		// missing altogether.
		prop.setValue(OutputFormat.SPECIFIC.name());
		sco.addProperty(prop);
		
		prop = sco.createProperty("file.name", ServicePropertyType.STRING,null);
		prop.setLabel("Output File Name");
		prop.setDescription("Specifies name of the file to be written.");
		prop.setValue("");
		sco.addProperty(prop);
		
		return sco;
	}
}
