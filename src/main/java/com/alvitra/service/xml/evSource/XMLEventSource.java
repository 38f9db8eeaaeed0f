/*
 * Parses an XML file and raises an event for every fragment that matches a configured XPath.
 * doInit reads the configuration and builds one listener per XPath entry, choosing
 * XMLEventListener or DataEventListener from the type of the event configured for it.
 * processFile(String) locks the file read-only and sends an OPEN stream state. It runs a new
 * XMLNodeEventSource with all listeners, releases the file and then sends CLOSE and a
 * file-processed event, or ABORT on failure. Under FILE_POLL the daemon loop parses one fixed
 * file; otherwise callers pass FileEvents to processFile(ImmutableEventDatagram) and the lifecycle
 * methods only toggle activated. generateSco builds the default configuration for the service.
 */
package com.alvitra.service.xml.evSource;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.IsolationLevel;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;
import com.alvitra.lib.xml.XMLNodeEventListener;
import com.alvitra.lib.xml.XMLNodeEventSource;
import com.alvitra.omf.xml.EscapeStrategy;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.XMLParseException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.xml.enums.SourceDispatchModel;
import com.alvitra.service.xml.evSink.sco.SCOProperties;
import com.alvitra.service.xml.utils.EventSenders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public class XMLEventSource extends AbstractDaemonService {
    /**
     * Passed to Thread.sleep, so it is in milliseconds; doInit sets it only under FILE_POLL, so
     * otherwise it stays 0.
     */
    private long pollingInterval = 0;
    /**
     * Used as a literal path for java.io.File, and set only under FILE_POLL.
     */
    private String pollingFileName = null;
    private String xmlEncoding = null;
    /**
     * Kept only when the xml.escaping property is absent.
     */
    private EscapeStrategy escapeStrategy = EscapeStrategy.ESCAPE_SYSTEM;
    /**
     * The three raise flags are handed to EventSenders with every stream state, which decides from
     * them whether anything is sent.
     */
    private boolean sendOpenStreamEvent = false;
    private boolean sendCloseStreamEvent = false;
    private boolean sendAbortStreamEvent = false;
    private String streamStateEventId = null;
    private String fileActionEventId = null;
    private EventDatagramFactory datagramFactory = null;
    /**
     * Filled once in doInit, in the map's iteration order, and registered again on each new
     * parser, because every file gets its own XMLNodeEventSource.
     */
    private List<XMLNodeEventListener> listeners = new ArrayList<XMLNodeEventListener>();
    private SourceDispatchModel dispatchModel = null;

    /**
     * Returns the same interval that doRepeatableServiceLogic sleeps before each parse.
     */
    protected long getPassiveIterationInterval() {
        return pollingInterval;
    }

    @Override
    public int getMinorBuild() {
        return Version.getBuild();
    }

    @Override
    public int getMajorVersion() {
        return Version.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return Version.getMinorVersion();
    }

    @Override
    public String getVersion() {
        return Version.getVersionString();
    }

    /**
     * Entry point bound by generateSco's EventHandler under the name "processFile". The type check
     * comes before the activation check, so a wrong event is reported as incompatible even while
     * stopped.
     */
    public void processFile(ImmutableEventDatagram event) throws IllegalStateException {
        if(event == null || !(event instanceof FileEvent))
            throw new IllegalStateException("Incoming event is in incompatible format");
        if (!activated)
            throw new IllegalStateException("Service is not started. Incoming request can't be processed.");
        try {
            String filePath = ((FileEvent)event).getAbsoluteFileName();
            // The absolute name wins, and the relative name is used when it is null or empty.
            if(filePath == null || filePath.isEmpty())
                filePath = ((FileEvent)event).getRelativeFileName();
            this.processFile(filePath);
        }
        catch(Exception error) {
            // This also catches exceptions from the parse itself, not only from reading the file
            // name.
            throw new IllegalStateException("Failed to get filename from event: "+error);
        }
    }

    
    /**
     * Each pass sleeps first and then parses the same path; nothing here removes the file, so a
     * file left in place is parsed again on every pass.
     */
    protected void doRepeatableServiceLogic() {
        try {
            Thread.sleep(pollingInterval);
            processFile(pollingFileName);
        }
        catch(InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * A missing file is only logged at debug level and sends no stream state or file event.
     */
    private void processFile(String fileName) {
        FileResourceManagerFactory.FileResource resource = null;
        XMLNodeEventSource eventSource = null;
        File file = new File(fileName);
        if(file.exists()) {
            try {
                ctx.logInfo("File '"+fileName+"' is being parsed...");
                // The file is locked before OPEN is sent, so a failure to lock leaves resource
                // null and no OPEN is sent.
                resource = FileResourceManagerFactory.acquireResource(file, IsolationLevel.READ_ONLY);
                EventSenders.sendStreamStateEvent(StreamState.OPEN, datagramFactory, ctx, sendOpenStreamEvent, streamStateEventId);
                eventSource = new XMLNodeEventSource();
                // Without xml.encoding the parser keeps its own default encoding.
                if(xmlEncoding != null)
                    eventSource.setEncoding(xmlEncoding);
                eventSource.setEscapeStrategy(escapeStrategy);
                eventSource.initFromFile(fileName);
                for(XMLNodeEventListener listener: listeners)
                    eventSource.addEventListener(listener.getXPath(), listener);
                // Listeners may throw RuntimeExceptions while parsing, and those land in the
                // generic catch below.
                eventSource.invoke();
                // The resource is released and nulled before CLOSE, so the finally block skips a
                // second release.
                FileResourceManagerFactory.releaseResource(resource);
                resource = null;
                EventSenders.sendStreamStateEvent(StreamState.CLOSE, datagramFactory, ctx, sendCloseStreamEvent, streamStateEventId);
                // The file-processed event is sent only on success and always follows CLOSE.
                EventSenders.sendFileProcessedEvent(file, datagramFactory, ctx, fileActionEventId);
                ctx.logInfo("File '"+fileName+"' has been parsed.");
            }
            catch(SAXException error) {
                if(resource != null) {
                    FileResourceManagerFactory.releaseResource(resource);
                    resource = null;
                }
                ctx.logError(error.getMessage());
                try {
                    XMLParseException ex = new XMLParseException(3000, error.getMessage());
                    ex.setSeverity(Severity.SEVERE);
                    ctx.raiseException(ex);
                }
                catch(Exception ex) {
                    Trace.logError(this, ex.getMessage());
                }
                EventSenders.sendStreamStateEvent(StreamState.ABORT, datagramFactory, ctx, sendAbortStreamEvent, streamStateEventId);
            }
            catch(IOException error) {
                if(resource != null) {
                    FileResourceManagerFactory.releaseResource(resource);
                    resource = null;
                }
                ctx.logError(error.getMessage());
                try {
                    XMLParseException ex = new XMLParseException(3000, error.getMessage());
                    ex.setSeverity(Severity.SEVERE);
                    ctx.raiseException(ex);
                }
                catch(Exception ex) {
                    Trace.logError(this, ex.getMessage());
                }
                EventSenders.sendStreamStateEvent(StreamState.ABORT, datagramFactory, ctx, sendAbortStreamEvent, streamStateEventId);
            }
            catch(Exception error) {
                ctx.logError(error.getMessage());
                Trace.logException(this, error, true);
                // A resource still held means OPEN was sent and CLOSE was not, so the stream ends
                // with ABORT, as on the parse errors above.
                if(resource != null) {
                    FileResourceManagerFactory.releaseResource(resource);
                    resource = null;
                    EventSenders.sendStreamStateEvent(StreamState.ABORT, datagramFactory, ctx, sendAbortStreamEvent, streamStateEventId);
                }
            }
            finally {
                // Every catch above nulls resource, so this release matters only for throwables
                // that are not Exceptions, such as an Error thrown while parsing.
                if(resource != null)
                    FileResourceManagerFactory.releaseResource(resource);
            }
        }
        else
            ctx.logDebug("Specified file '"+fileName+"' does not exist. Skipping...");
    }
    
    @Override
    protected void doInit() {
        try {
            super.doInit();
            if(!sco.hasProperty("source.dispatch.model"))
                throw new RuntimeException("Source Dipatch Model should be specified.");
            // valueOf throws for any name outside the enum, for example a value in the wrong
            // letter case.
            dispatchModel = SourceDispatchModel.valueOf(ctx.lookupStringProperty("source.dispatch.model"));
            if(dispatchModel == SourceDispatchModel.FILE_POLL) {
                pollingInterval = ctx.lookupNumericProperty("polling.interval");
                pollingFileName = ctx.lookupStringProperty("polling.file.name");
            }
            streamStateEventId = ctx.lookupStringProperty("stream.state.eventid");
            fileActionEventId = ctx.lookupStringProperty("file.action.eventid");

            if(sco.hasProperty("xml.encoding")) {
                xmlEncoding = ctx.lookupStringProperty("xml.encoding");
                ctx.logInfo("Encoding for parsing XML files is set to: "+xmlEncoding);
            }
            if(sco.hasProperty("xml.escaping")) {
                escapeStrategy = EscapeStrategy.valueOf(ctx.lookupStringProperty("xml.escaping"));
                ctx.logInfo("XML escaping strategy is set to '"+escapeStrategy.name()+"'.");
            }
            else
                ctx.logInfo("XML escaping strategy is not set. Default '"+escapeStrategy.name()+"' is used.");
            // Set before the map loop because each listener keeps this factory.
            datagramFactory = EventDatagramFactory.getInstance();
            Hashtable<String, ServiceConfigurationProperty> table = ctx.lookupTableProperty("xpath.eventid.map");
            Set<Map.Entry<String, ServiceConfigurationProperty>> tableProperties = table.entrySet();
            for(Map.Entry<String, ServiceConfigurationProperty> prop: tableProperties) {
                String xpath = prop.getKey();
                // The table value's toString must yield the event id, as with the property
                // generateSco puts in the map.
                String eventId = prop.getValue().toString();
                // A probe event of this id decides which listener class handles the XPath.
                ImmutableEventDatagram event = EventDatagramFactory.getInstance().createEvent(eventId);
                XMLNodeEventListener listener;
                XSerializer serializer = RuntimeContext.getInstance().getXSerializer();
                // Only XMLEvent and DataEvent are accepted, and any other event type stops
                // initialization with the exception below.
                if(event instanceof XMLEvent)
                    listener = new XMLEventListener(xpath, eventId, ctx, datagramFactory);
                else if(event instanceof DataEvent)
                    listener = new DataEventListener(xpath, eventId, ctx, datagramFactory, serializer);
                else
                    throw new IllegalArgumentException("Unsupported event ["+eventId+"] is specified for XPath ["+xpath+"].");
                listeners.add(listener);
            }
            // These keys are the SCOProperties constants, which match the property names
            // generateSco creates.
            sendOpenStreamEvent = ctx.lookupBooleanProperty(SCOProperties.RAISE_OPEN_STREAM_EVENT);
            sendCloseStreamEvent = ctx.lookupBooleanProperty(SCOProperties.RAISE_CLOSE_STREAM_EVENT);
            sendAbortStreamEvent = ctx.lookupBooleanProperty(SCOProperties.RAISE_ABORT_STREAM_EVENT);
        }
        catch(ServiceConfigurationException error) {
            throw new RuntimeException(error);
        }
        catch(Exception error) {
            // Only the non-configuration failures print a stack trace before being wrapped.
            error.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public void start() throws ServiceFrameworkException {
        // Only FILE_POLL uses the base daemon lifecycle; under the event model, starting just sets
        // activated so that processFile(ImmutableEventDatagram) accepts requests.
        if(dispatchModel == SourceDispatchModel.FILE_POLL)
            super.start();
        else
            super.activated = true;
    }

    public void resume() throws ServiceFrameworkException {
        // Resuming follows the same split as start.
        if(dispatchModel == SourceDispatchModel.FILE_POLL)
            super.resume();
        else
            super.activated = true;
    }

    public void stop() throws ServiceFrameworkException {
        // Under the event model, stopping clears activated, so later FileEvents are rejected with
        // an IllegalStateException.
        if(dispatchModel == SourceDispatchModel.FILE_POLL)
            super.stop();
        else
            super.activated = false;
    }

    public void suspend() throws ServiceFrameworkException {
        // Suspending follows the same split as stop.
        if(dispatchModel == SourceDispatchModel.FILE_POLL)
            super.suspend();
        else
            super.activated = false;
    }

    /**
     * Sets up tracing and prints the serialized default configuration built by generateSco.
     */
    public static void main(String args[]) {
        try {
            TraceConfigurator.getInstance().enableLog("./tnode.log");
            TraceConfigurator.getInstance().init(true, "tnode.traces");
            System.out.println(RuntimeContext.getInstance().getXSerializer().serialize(generateSco()));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the StreamState semantic type if it is not already registered, plus the event
     * prototypes the defaults refer to, before the configuration is built. Defaults set here are
     * RAISED_EVENT dispatch, a 1000 ms interval, ISO-8859-1 encoding and ESCAPE_NONE escaping,
     * with all three stream state flags on.
     */
    public static ServiceConfigurationObject generateSco() throws Exception{
        RuntimeContext.getInstance();
        if(!TypeFactory.existsSemanticType(StreamState.class.getSimpleName())) {
            SemanticType type = new SemanticType(StreamState.class.getSimpleName(), StreamState.class.getName());
            TypeFactory.addSemanticType(type);
        }
        SDOUtils.addEventPrototype("FileEvent", "event.xml.file");
        SDOUtils.addEventPrototype("FileEvent", "event.xml.parsed");
        SDOUtils.addEventPrototype("XMLEvent", "event.xml.fragment");
        SDOUtils.addEventPrototype("StreamStateEvent", "event.xml.parse.state.changed");
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", Version.SERVICE_NAME, false);
        sco.setServiceClassName(XMLEventSource.class.getName());
        sco.setServiceDescription("Parses XML file and creates event stream out of it.");
        sco.setServiceDisplayName("XML Event Source");
        sco.setInvokeMode(InvokeMode.ASYNC);
        // The handler's method name matches processFile(ImmutableEventDatagram), which receives
        // the bound event.xml.file requests.
        EventHandler handler = new EventHandler(sco, "processFile", "XMLParseRequestHandler");
        EventDatagram prototype = EventDatagramFactory.getInstance().createEvent("event.xml.file");
        handler.bindRequestEvent(prototype);
        handler.bindVoidResponseObject("event.xml.file.parsed");
        sco.addEventHandler(handler);
        ServiceConfigurationProperty prop = sco.createProperty("source.dispatch.model", ServicePropertyType.STRING, null);
        prop.setLabel("Source Dispatch Model");
        prop.setDescription("Specifies source dispatch model, whether poll specified folder for XML file or wait an event request.");
        prop.setRange(SourceDispatchModel.FILE_POLL+","+SourceDispatchModel.RAISED_EVENT);
        prop.setValue(SourceDispatchModel.RAISED_EVENT.name());
        sco.addProperty(prop);
        prop = sco.createProperty("polling.file.name", ServicePropertyType.STRING, null);
        prop.setLabel("Polling File Name");
        prop.setDescription("Specifies name (mask) of the XML file for polling.");
        prop.setValue("");
        sco.addProperty(prop);
        prop = sco.createProperty("polling.interval", ServicePropertyType.NUMERIC, null);
        prop.setLabel("Polling Interval");
        prop.setDescription("Specifies polling interval.");
        prop.setValue(1000);
        sco.addProperty(prop);
        prop = sco.createProperty("file.action.eventid", ServicePropertyType.STRING, null);
        prop.setLabel("File Action Event Id");
        prop.setDescription("Specifies Event Id of FileEvent which will be emited once XML file is parsed.");
        prop.setValue("event.xml.parsed");
        sco.addProperty(prop);
        prop = sco.createProperty("xml.encoding", ServicePropertyType.STRING, null);
        prop.setLabel("XML Encoding");
        prop.setDescription("Specifies encoding of XML file to be parsed.");
        prop.setValue("ISO-8859-1");
        sco.addProperty(prop);
        prop = sco.createProperty("xml.escaping", ServicePropertyType.STRING, null);
        prop.setLabel("XML Escaping");
        prop.setDescription("Specifies XML fragments escaping strategy.");
        prop.setRange(EscapeStrategy.ESCAPE_SYSTEM+","+EscapeStrategy.ESCAPE_SPECIAL+","+EscapeStrategy.ESCAPE_ALL+","+EscapeStrategy.ESCAPE_NONE);
        // This configured default is ESCAPE_NONE, while the field falls back to ESCAPE_SYSTEM only
        // when the property is missing.
        prop.setValue(EscapeStrategy.ESCAPE_NONE.name());
        sco.addProperty(prop);
        prop = sco.createProperty("stream.state.eventid", ServicePropertyType.STRING, null);
        prop.setLabel("Stream State Event Id");
        prop.setDescription("Specifies EventId of the StreamStateEvent which is sent on stream state change.");
        prop.setValue("event.xml.parse.state.changed");
        sco.addProperty(prop);
        // This property is not added to the configuration; it serves only as the table value for
        // the sample XPath.
        ServiceConfigurationProperty testEventId = sco.createProperty("event.xml.fragment", ServicePropertyType.STRING, null);
        testEventId.setValue("event.xml.fragment");
        prop = sco.createProperty("xpath.eventid.map", ServicePropertyType.TABLE, null);
        prop.setLabel("XPATH to EventId Map");
        prop.setDescription("Specifies mapping from XPATH (XML fragment) to EventId which should be used to emit this fragment.");
        ((Hashtable)prop.getValue()).put("//ROOT_ELEMENT", testEventId);
        sco.addProperty(prop);
        prop = sco.createProperty(SCOProperties.RAISE_ABORT_STREAM_EVENT, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Raise Abort Stream Event");
        prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream abort.");
        prop.setValue(true);
        sco.addProperty(prop);
        prop = sco.createProperty(SCOProperties.RAISE_OPEN_STREAM_EVENT, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Raise Open Stream Event");
        prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream opened.");
        prop.setValue(true);
        sco.addProperty(prop);
        prop = sco.createProperty(SCOProperties.RAISE_CLOSE_STREAM_EVENT, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Raise Close Stream Event");
        prop.setDescription("Specifies whether XMLStreamState should be sent in case of stream closed.");
        prop.setValue(true);
        sco.addProperty(prop);
        // The events this service can emit: the parsed-file event, fragment events and stream
        // state changes.
        sco.addActionableEvent("event.xml.parsed");
        sco.addActionableEvent("event.xml.fragment");
        sco.addActionableEvent("event.xml.parse.state.changed");
        sco.addException("exception.xml.Parsing");
        return sco;
    }
}
