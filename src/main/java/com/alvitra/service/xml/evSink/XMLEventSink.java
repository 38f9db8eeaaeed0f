/*
 * Writes XML from incoming events to files named from a configured prefix, a formatted timestamp
 * and ".tmp", then renames each finished file to ".xml" and announces it. In document mode each
 * onDataEvent call writes, closes and renames one whole file by itself. In fragment mode
 * streamStateChange(OPENED) must run first: it creates the writer and writes the declaration and
 * opening root tag, onDataEvent appends fragments, and CLOSED writes the closing tag and renames,
 * while ABORTED deletes the partial file. The writer and currentFileName fields are the state
 * these handlers share. generateSco builds the prototype configuration whose properties doInit
 * reads.
 */
package com.alvitra.service.xml.evSink;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.XMLParseException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.file.StreamWriter;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.xml.enums.FileWriterIncomingType;
import com.alvitra.service.xml.enums.XMLStreamState;
import com.alvitra.service.xml.utils.EventSenders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service writes out xml files driven by events, which contain xml
 * documents/fragments.
 * */

public class XMLEventSink extends AbstractService {
	public static final String TEMP_FILE_EXTENSION = ".tmp";
	public static final String RESULT_FILE_EXTENSION = ".xml";

	private String header = "";
	private String rootElement = null;
	private String mainRootElement = null;
	private String mainRootElementClosed = "";
	private String resultfilePrefix = null;
	private String currentFileName = null;
	private StreamWriter writer = null;
	private boolean sendOpenStreamEvent = false;
	private boolean sendCloseStreamEvent = false;
	private boolean sendAbortStreamEvent = false;
	private FileWriterIncomingType incomingDataType = FileWriterIncomingType.XML_DOCUMENT;
	private String streamStateEventId = null;
	private String fileActionEventId = null;
	private String timestampFormat = "yyyyMMdd_HHmmssSSS";
	// Datagram Factory
	private EventDatagramFactory datagramFactory = null;

	/**
	 * service initialization
	 */
	protected void doInit() {
		// Any ServiceConfigurationException while reading properties is rethrown as a
		// RuntimeException, so a bad configuration stops initialisation.
		try {
			if (sco.getServiceConfigurationProperties().hasProperty("xml.processing.strategy")) {

				String incomType = sco.getServiceConfigurationProperties()
						.getProperty("xml.processing.strategy").toString();
				// Only the exact text "XML_DOCUMENT" selects document mode; any other value, a
				// lower-case one included, selects fragment mode.
				if (incomType.equals(FileWriterIncomingType.XML_DOCUMENT.name())) {
					this.incomingDataType = FileWriterIncomingType.XML_DOCUMENT;
				} else {
					this.incomingDataType = FileWriterIncomingType.XML_FRAGMENT;
				}
			}

			// file.name must exist because it is the start of every output name, giving prefix +
			// timestamp + ".tmp".
			if (!sco.getServiceConfigurationProperties().hasProperty("file.name")) {
				throw new RuntimeException("Output filename must be specified");
			}

			this.resultfilePrefix = sco.getServiceConfigurationProperties().getProperty("file.name").toString();

			if (sco.getServiceConfigurationProperties().hasProperty("xml.fragment.name")) {
				this.rootElement = sco.getServiceConfigurationProperties().getProperty("xml.fragment.name").toString();
				// An empty fragment name becomes null, and onDataEvent then writes fragments with
				// no wrapping element.
				if (rootElement.length() <= 0) {
					this.rootElement = null;
				}
			}

			// The declaration written in fragment mode is always this UTF-8 one; the
			// xml.custom.header property fills mainRootElement, the text of the opening root tag,
			// not this header.
			this.header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			if (sco.getServiceConfigurationProperties().hasProperty("xml.custom.header")) {
				this.mainRootElement = sco.getServiceConfigurationProperties().getProperty("xml.custom.header")
						.toString();
			}

			// xml.root gives the closing root tag and, through the fallback below, the opening tag
			// too.
			if (sco.getServiceConfigurationProperties().hasProperty("xml.root")) {
				this.mainRootElementClosed = sco.getServiceConfigurationProperties().getProperty("xml.root").toString();
			}

			// A non-empty value replaces the default pattern; an empty one, as the prototype sets,
			// keeps it, so that every file gets its own name.
			if (sco.getServiceConfigurationProperties().hasProperty("timestamp.format")
					&& !sco.getServiceConfigurationProperties().getProperty("timestamp.format").toString().isEmpty()) {
				this.timestampFormat = sco.getServiceConfigurationProperties().getProperty("timestamp.format")
						.toString();
			}

			// With a custom value of orders version="2" and xml.root orders, the file opens with
			// <orders version="2"> and ends with </orders>; with no custom value both tags use
			// orders.
			if (this.mainRootElement == null || this.mainRootElement.isEmpty()) {
				this.mainRootElement = this.mainRootElementClosed;
			}

			this.streamStateEventId = this.sco.getServiceConfigurationProperties().getProperty("stream.state.eventId")
					.toString();
			// Boolean.parseBoolean yields false for any text other than a case-insensitive "true",
			// so a mistyped flag turns that notification off.
			this.sendOpenStreamEvent = Boolean.parseBoolean(
					this.sco.getServiceConfigurationProperties().getProperty("raise.open.stream.event").toString());
			this.sendCloseStreamEvent = Boolean.parseBoolean(
					this.sco.getServiceConfigurationProperties().getProperty("raise.close.stream.event").toString());
			this.sendAbortStreamEvent = Boolean.parseBoolean(
					this.sco.getServiceConfigurationProperties().getProperty("raise.abort.stream.event").toString());

			this.fileActionEventId = this.sco.getServiceConfigurationProperties().getProperty("file.action.eventId")
					.toString();

			// This factory is handed to every EventSenders call in this class.
			datagramFactory = super.context.getEventDatagramFactory();
		} catch (ServiceConfigurationException error) {
			throw new RuntimeException(error);
		}
	}

	/**
	 * The version getters only delegate to the service's Version class.
	 */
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
	 * Handler invoked on xml stream state change.
	 * 
	 * @param state the corresponding stream state
	 * @throws Exception
	 */
	public void streamStateChange(XMLStreamState state) throws Exception {
		// The state is compared by calling equals on it, so a null state throws
		// NullPointerException here.
		if (state.equals(XMLStreamState.OPENED)) {
			// The default pattern yyyyMMdd_HHmmssSSS gives eight date digits, an underscore and
			// nine time digits with milliseconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat(timestampFormat);
			String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
			this.currentFileName = this.resultfilePrefix + timestamp + TEMP_FILE_EXTENSION;
			this.writer = new StreamWriter(this.currentFileName);
			super.ctx.logInfo("File '" + this.currentFileName + "' has been opened for writing.");
			// The flag and event id are passed on; whether an event is actually sent is decided
			// inside EventSenders.
			EventSenders.sendXMLStreamStateEvent(XMLStreamState.OPENED, this.datagramFactory, super.ctx,
					this.sendOpenStreamEvent, this.streamStateEventId);
			// Only fragment mode writes the declaration and opening root here, because in document
			// mode each event carries a complete document.
			if (this.incomingDataType.equals(FileWriterIncomingType.XML_FRAGMENT)) {
				writer.writeStringToFile(this.header + "\n");
				writer.writeStringToFile("<" + this.mainRootElement + ">\n");
			}
		} else if (state.equals(XMLStreamState.CLOSED)) {
			if (this.incomingDataType.equals(FileWriterIncomingType.XML_FRAGMENT)) {
				// The closing tag uses mainRootElementClosed, so attributes that are part of a
				// custom opening tag do not appear in it.
				writer.writeStringToFile("</" + this.mainRootElementClosed + ">");
			}
			// The file is closed before the CLOSED event and the rename, so the file-processed
			// event from renameResultFile follows the state event.
			writer.closeWriter();
			super.ctx.logInfo("File '" + this.currentFileName + "' has been closed.");
			EventSenders.sendXMLStreamStateEvent(XMLStreamState.CLOSED, this.datagramFactory, super.ctx,
					this.sendCloseStreamEvent, this.streamStateEventId);
			this.renameResultFile();
		} else if (state.equals(XMLStreamState.ABORTED)) {
			// On abort the partial ".tmp" file is closed and deleted, not renamed, so no ".xml"
			// file results; a failed delete is only logged.
			writer.closeWriter();

			if (FileIOUtils.fileAvailable(this.currentFileName)) {
				boolean deleted = FileIOUtils.deleteFile(currentFileName);
				if (!deleted) {
					super.ctx.getLogger().logError("Error deleting file: " + this.currentFileName);
				}
			}

			EventSenders.sendXMLStreamStateEvent(XMLStreamState.ABORTED, this.datagramFactory, super.ctx,
					this.sendAbortStreamEvent, this.streamStateEventId);
		} else {
			throw new RuntimeException("Unknown XML Stream state:'" + state + "'.");
		}
	}

	/**
	 * Renames currently processed xml file and sends event about the rename action.
	 * 
	 * @throws Exception
	 */
	private void renameResultFile() throws Exception {
		try {
			// The last four characters (".tmp") are cut off and ".xml" added, so prefix_stamp.tmp
			// becomes prefix_stamp.xml.
			File currentFile = new File(this.currentFileName);
			File resultFile = new File(this.currentFileName.substring(0,
					this.currentFileName.length() - TEMP_FILE_EXTENSION.length()) + RESULT_FILE_EXTENSION);
			currentFile.renameTo(resultFile);
			super.ctx.logInfo("File '" + resultFile + "' has been populated.");
			// A FileEvent for the final ".xml" file is sent under the configured file action event
			// id.
			EventSenders.sendFileProcessedEvent(resultFile, this.datagramFactory, super.ctx, this.fileActionEventId);
			// Clearing the name marks that no file is in progress until the next OPENED or
			// document.
			this.currentFileName = null;
		} catch (Exception exception) {
			throw exception;
		}
	}

	/**
	 * Handler invoked on xml document/fragment arrival.
	 * 
	 * @param event contains xml data
	 * @throws XMLParseException
	 */
	public void onDataEvent(ImmutableEventDatagram event) throws XMLParseException {
		// A null event or one that is not an XMLEvent is rejected with IllegalStateException
		// rather than XMLParseException.
		if (event != null && event instanceof XMLEvent) {
			XMLEvent xmlEvent = (XMLEvent) event;
			String xml = "";
			try {
				xml = xmlEvent.getXML();
			} catch (SecurityViolationException exception) {
				// A security failure while reading the XML is reported as an XMLParseException
				// with code 3000 and the original message.
				throw new XMLParseException(3000, exception.getMessage());
			}

			// Empty input is refused before any file is created or written.
			if (xml == null || xml.equals("")) {
				throw new XMLParseException(3000, "Null or empty xml.");
			}

			try {
				// Document mode reuses the shared writer and currentFileName fields for a file of
				// its own, replacing whatever a stream had set.
				if (this.incomingDataType.equals(FileWriterIncomingType.XML_DOCUMENT)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(timestampFormat);
					String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
					this.currentFileName = this.resultfilePrefix + timestamp + TEMP_FILE_EXTENSION;
					this.writer = new StreamWriter(this.currentFileName);
					writer.writeStringToFile(xml);
					writer.closeWriter();
					// A CLOSED state event is sent for each document, though no OPENED event is
					// sent for it.
					EventSenders.sendXMLStreamStateEvent(XMLStreamState.CLOSED, this.datagramFactory, super.ctx,
							this.sendCloseStreamEvent, this.streamStateEventId);
					this.renameResultFile();
				} else {
					// Fragment mode appends to the writer created by OPENED; with rootElement item
					// and xml <a/> it writes <item>, <a/> and </item>, each on its own line.
					if (this.rootElement != null) {
						writer.writeStringToFile("<" + this.rootElement + ">\n");
					}
					writer.writeStringToFile(xml + "\n");
					if (this.rootElement != null) {
						writer.writeStringToFile("</" + this.rootElement + ">\n");
					}
				}
			} catch (Exception exception) {
				// Any failure, write errors included, is rethrown as XMLParseException 3000
				// carrying only the cause's message.
				throw new XMLParseException(3000,
						"XML processing exception. Cause: " + exception.getMessage());
			}
		} else {
			throw new IllegalStateException("Null or invalid Event Datagram.");
		}
	}

	/**
	 * Builds the prototype service configuration with its event handlers and properties.
	 * 
	 * @return the service configuration object
	 * @throws Exception
	 */
	public static ServiceConfigurationObject generateSco() throws Exception {
		RuntimeContext.getInstance();
		SemanticType stSemanticType = null;
		// The XMLStreamState semantic type is added only when absent, so repeated calls register
		// it once; it is looked up by that name further down.
		if (!TypeFactory.existsSemanticType(XMLStreamState.class.getSimpleName())) {
			stSemanticType = new SemanticType(XMLStreamState.class.getSimpleName(), XMLStreamState.class.getName());
			TypeFactory.addSemanticType(stSemanticType);
		}

		// These event prototypes must exist before the "event.xml" prototype is created for the
		// data handler.
		SDOUtils.addEventPrototype("XMLEvent", "event.xml");
		SDOUtils.addEventPrototype("FileEvent", "event.xml.file.written");
		SDOUtils.addDataEventPrototype("event.xml.stream.state.changed", "XMLStreamState");

		ServiceConfigurationObject sco = ServiceConfigurationFactory
				.createServiceConfiguration(RuntimeContext.getInstance(), "prototype",
						"XMLEventSink", false);
		sco.setServiceClassName(XMLEventSink.class.getName());
		sco.setServiceDescription("Writes out an XML driven by inbound events.");
		sco.setServiceDisplayName("XML Event Sink");
		sco.setInvokeMode(InvokeMode.ASYNC);

		SemanticType streamStateType = RuntimeContext.getInstance().getSemanticTypeCache()
				.lookupSemanticType("XMLStreamState");

		// Create Event Handlers
		EventHandler handler = new EventHandler(sco, "onDataEvent", "XmlChunkWritingHandler");
		EventDatagram prototype = EventDatagramFactory.getInstance().createEvent("event.xml");
		handler.bindRequestEvent(prototype);
		handler.bindVoidResponseObject("event.xml.written");
		sco.addEventHandler(handler);

		handler = new EventHandler(sco, "streamStateChange", "StreamStateChangesHandler");
		// The stream state handler takes an object of the XMLStreamState semantic type looked up
		// above.
		handler.bindRequestObject("event.stream.state.changed", streamStateType);
		handler.bindVoidResponseObject("event.xml.written");
		sco.addEventHandler(handler);

		// fill properties
		ServiceConfigurationProperty prop = sco.createProperty("xml.custom.header",
				ServicePropertyType.STRING, null);
		prop.setLabel("Custom Main Root Element");
		prop.setDescription("Specifies custom root element of the XML file (if it is different from closing tag).");
		// An empty custom root makes doInit fall back to xml.root for the opening tag.
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("xml.root", ServicePropertyType.STRING, null);
		prop.setLabel("Main Root Element");
		prop.setDescription("Specifies root element of the XML file (opening and closing).");
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("xml.fragment.name", ServicePropertyType.STRING, null);
		prop.setLabel("Fragment Root Element");
		prop.setDescription("Specifies XML fragment root element.");
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("file.action.eventId", ServicePropertyType.STRING, null);
		prop.setLabel("File Action Event Id");
		prop.setDescription("Specifies Event Id of FileEvent which will be emited once XML file is written.");
		prop.setValue("event.xml.file.written");
		sco.addProperty(prop);

		prop = sco.createProperty("xml.processing.strategy", ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Incoming Data Type");
		prop.setDescription("Specifies incomging data type, wheather it is a whole XML document or just a fragment.");
		// The range lists both enum names, but doInit treats anything other than XML_DOCUMENT as
		// fragment mode.
		prop.setRange(FileWriterIncomingType.XML_DOCUMENT + "," + FileWriterIncomingType.XML_FRAGMENT);
		prop.setValue(FileWriterIncomingType.XML_DOCUMENT.name());
		sco.addProperty(prop);

		prop = sco.createProperty("file.name", ServicePropertyType.STRING, null);
		prop.setLabel("Output File Name");
		prop.setDescription("Specifies name of the XML file to be written.");
		// An empty value still passes doInit's presence check, so file names then consist of the
		// timestamp and extension alone.
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("stream.state.eventId", ServicePropertyType.STRING, null);
		prop.setLabel("Stream State Event Id");
		prop.setDescription(
				"Specifies EventId of the DataEvent with XMLStreamState which is sent on stream state change.");
		prop.setValue("event.xml.stream.state.changed");
		sco.addProperty(prop);

		prop = sco.createProperty("timestamp.format", ServicePropertyType.STRING, null);
		prop.setLabel("Timestamp Format");
		prop.setDescription("Specifies format of the timestamp which will be appended to the result XML file name.");
		prop.setValue("");
		sco.addProperty(prop);

		prop = sco.createProperty("raise.abort.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Abort Stream Event");
		prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream abort.");
		// Each of the three raise flags defaults to true.
		prop.setValue(true);
		sco.addProperty(prop);

		prop = sco.createProperty("raise.open.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Open Stream Event");
		prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream opened.");
		prop.setValue(true);
		sco.addProperty(prop);

		prop = sco.createProperty("raise.close.stream.event", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Raise Close Stream Event");
		prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream closed.");
		prop.setValue(true);
		sco.addProperty(prop);

		// These declare the events the service emits and the exception id it may raise.
		sco.addActionableEvent("event.xml.stream.state.changed");
		sco.addActionableEvent("event.xml.file.written");
		sco.addException("exception.xml.Parsing");

		return sco;
	}
}
