/*
 * Runs as a daemon service that polls an HTTP server and republishes each successful response as
 * an event. doInit reads the configuration properties, obtains a connection from the configured
 * client factory, checks that the configured event prototype fits the response format and builds
 * one request that every poll reuses. doRepeatableServiceLogic depends on the fields doInit sets:
 * each iteration executes the request, turns the body into a text, bytes or data event, raises it
 * and then sleeps. Failures set the service's suspect state and are reported as client exceptions,
 * with identical repeats throttled, and connection state changes are forwarded as advisories.
 */
package com.alvitra.service.http.evSource;

import com.alvitra.Trace;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.omf.serializer.Serializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;

import java.net.HttpURLConnection;
import java.util.Map;

public class HTTPEventSource extends AbstractDaemonService implements
        StateNotificationEventListener, ExceptionEventListener
{
    /**
     * Property keys that doInit reads and generateSco declares with defaults, so both must use the
     * same names.
     */
    private static final String CONNECTION = "connection.http";
    private static final String POLLING_INTERVAL = "polling.interval";
    private static final String EVENT_ID = "event.id";
    private static final String REQUEST_URI = "request.uri";
    private static final String HTTP_METHOD = "http.method";
    private static final String ENABLE_BUFFERING = "enable.buffering";
    private static final String RESPONSE_FORMAT = "response.format";
    private static final String INCLUDE_HTTP_HEADERS = "include.http.headers";

    /**
     * Decides how a response body becomes an event; the names match the range declared in
     * generateSco, so valueOf in doInit accepts them.
     */
    enum ResponseFormat {TEXT, XML, JSON, BINARY}

    private EventDatagramFactory datagramFactory = null;
    private HTTPConnection httpConnection = null;
    private HTTPRequest httpRequest = null;
    private ClientFactory connectionFactory = null;
    /**
     * Replaced in doInit by the configured value, which serves both as the sleep after each poll
     * and as the passive iteration interval.
     */
    private long pollingInterval = 10000;
    private String eventId = null;
    private boolean enableBuffering = false;
    private boolean includeHTTPHeaders = false;
    private ResponseFormat responseFormat = ResponseFormat.TEXT;
    /**
     * Set only for the XML and JSON formats and stays null for TEXT and BINARY, which never use
     * it.
     */
    private Serializer serializer = null;
    /**
     * Holds the most recently converted event when buffering is enabled.
     */
    private EventDatagram previousEvent = null;
    /**
     * Together with lastExceptionTime, remembers the last reported exception text so that
     * raiseClientException can drop identical repeats within a minute.
     */
    private String lastException = null;
    private long lastExceptionTime = 0;

    /**
     * One poll. Any status other than 200 (even 204) or a null body counts as a failure; success
     * clears the suspect state and failure sets it. The method sleeps for pollingInterval after
     * every outcome, so a failing server is retried at the same pace rather than in a tight loop.
     */
    protected void doRepeatableServiceLogic()
    {
        HTTPResponse response = null;

        try {
            // The connection is opened on every iteration, before the request is executed.
            httpConnection.connect();

            response = httpConnection.execute(httpRequest);

            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new ClientException(1026, "HTTP response code is not OK, response: " + response);
            }

            if (response.getData() == null) {
                throw new ClientException(1026, "HTTP response contains null data.");
            }

            ctx.logInfo("HTTP response retrieved:  " + response);

            EventDatagram event = convertHTTPResponseToEvent(response);

            raiseEvent(event);

            // Reached only after the event was raised, so a single good poll clears a suspect
            // state left by earlier failures.
            ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
        } catch(ClientException clientException) {
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), clientException.getMessage());
            raiseClientException(clientException);
        } catch (Exception exception) {
            ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), exception.getMessage());
            ClientException clientException =
                    new ClientException(1026, "Failed to handle http request, error: " + exception.getMessage(), exception);
            raiseClientException(clientException);
        }

        try {
            Thread.sleep(pollingInterval);
        } catch(InterruptedException e){
            Trace.logError(this, "HTTP polling interrupt: " + e.getMessage());
        }

    }

    protected void doInit()
    {
        try {
            // Fetched in its own try so that a failure is logged without skipping the
            // configuration steps; datagramFactory then stays null, and the createEvent call below
            // fails into the outer catch.
            datagramFactory = context.getEventDatagramFactory();
        } catch (RuntimeException error) {
            ctx.logError("Service instantiation error: " + error.getMessage());
        }

        try {
            super.doInit();

            // Get HTTP Connection Factory
            this.assertPropertyExistAndNotNull(CONNECTION);

            connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            httpConnection = (HTTPConnection) connectionFactory.createConnection();
            httpConnection.setStateNotificationEventListener(this);
            httpConnection.setExceptionEventListener(this);
            httpConnection.setServiceLogger(ctx.getLogger());

            pollingInterval = ctx.lookupNumericProperty(POLLING_INTERVAL);

            enableBuffering = ctx.lookupBooleanProperty(ENABLE_BUFFERING);

            includeHTTPHeaders = ctx.lookupBooleanProperty(INCLUDE_HTTP_HEADERS);

            // Case-insensitive, so "json" becomes JSON; an unknown name throws
            // IllegalArgumentException and aborts initialization through the outer catch.
            responseFormat = ResponseFormat.valueOf(ctx.lookupStringProperty(RESPONSE_FORMAT).toUpperCase());

            eventId = ctx.lookupStringProperty(EVENT_ID);

            // Creates one throwaway event to check that its type suits responseFormat, which
            // guards the casts in convertHTTPResponseToEvent for this event id.
            if (!checkPrototype(datagramFactory.createEvent(eventId))) {
                throw new RuntimeException("Event prototype [" +
                        eventId + "] does not correspond to responseFormat '" + responseFormat + "'.");
            }

            if (responseFormat == ResponseFormat.XML) {
                serializer = RuntimeContext.getInstance().getXSerializerFactory()
                        .createSerializer("HTTPResponseXMLDeserializer");
            } else if (responseFormat == ResponseFormat.JSON) {
                serializer = RuntimeContext.getInstance().getJSONSerializerFactory()
                        .createSerializer("HTTPResponseJSONDeserializer");
            }

            // Built once here and reused by every poll, so method and URI are fixed after
            // initialization.
            httpRequest = new HTTPRequest();

            httpRequest.setMethod(ctx.lookupStringProperty(HTTP_METHOD));
            httpRequest.setUri(ctx.lookupStringProperty(REQUEST_URI));

            ctx.logInfo("HTTPEventSource initialized: " + this.toString());

        } catch (Exception badConfiguration) {
            // Logs the failure and rethrows it as a RuntimeException, so doInit never returns
            // normally with a partial configuration.
            reportAndRethrowError(badConfiguration);
        }
    }

    /**
     * Releases connections through the factory only if doInit got far enough to create it, and
     * logs a failure instead of throwing it.
     */
    public void destroy() throws ServiceFrameworkException
    {
        if(this.connectionFactory != null){
            try{
                this.connectionFactory.destroyAll();
            }catch(Exception exception){
                this.ctx.logError("Failed to destroy connection factory '"+this.connectionFactory.toString()+"'. Cauae: "+exception.getMessage());
            }
        }
    }

    /**
     * Creates a fresh event from the configured id for each response and fills it according to
     * responseFormat. TEXT decodes the bytes with the platform default charset, BINARY stores them
     * as they are, and XML and JSON pass them through the serializer created in doInit.
     */
    private EventDatagram convertHTTPResponseToEvent(HTTPResponse response) throws DatagramFactoryException, SecurityViolationException, SDOException, SerializerException
    {
        EventDatagram event = datagramFactory.createEvent(eventId);

        switch (responseFormat) {
            case TEXT:
                ((TextEvent) event).setText(new String(response.getData()));
                break;
            case BINARY:
                ((BytesEvent)event).setBytes(response.getData());
                break;
            case XML:
            case JSON:
                ((DataEvent) event).setData(serializer.deserialize(response.getData()));
                break;
        }

        if (this.includeHTTPHeaders) {
            // Each response header is copied as a string event property under the header's own
            // name.
            for (Map.Entry<String, String> entry : response.getHeaders().entrySet()) {
                event.setEventStringProperty(entry.getKey(), entry.getValue());
            }
        }

        if (this.enableBuffering) {
            this.previousEvent = event;
        }

        return event;
    }

    /**
     * TEXT needs a TextEvent, BINARY a BytesEvent, and XML and JSON a DataEvent; the default
     * branch is not reached for the four current formats.
     */
    boolean checkPrototype(ImmutableEventDatagram event) {
        switch (responseFormat) {
            case TEXT:
                return event instanceof TextEvent;
            case BINARY:
                return event instanceof BytesEvent;
            case XML:
            case JSON:
                return event instanceof DataEvent;
            default:
                return true;
        }
    }

    public String toString()
    {
        return "Pollig interval: " + pollingInterval + " ms., EventId: " + eventId +
                ", responseFormat: " + responseFormat +
                ", includeHTTPHeaders: " + includeHTTPHeaders +
                ", enableBuffering: " + enableBuffering +
                ", request: " + httpRequest + ", connection: " + httpConnection;
    }

    /**
     * Drops a report whose toString equals the last reported one within 60000 ms. For example, the
     * same failure is raised at 0 s, dropped at 30 s, and raised again at 61 s, which restarts the
     * timer. Dropped repeats do not move the timer, and a different message is always reported.
     */
    private void raiseClientException(ClientException clientException)
    {
        if((this.lastException != null) && (this.lastException.equals(clientException.toString()))){
            if((System.currentTimeMillis() - this.lastExceptionTime) < 60000L){
                return;
            }
        }

        this.lastException = clientException.toString();
        this.lastExceptionTime = System.currentTimeMillis();

        try{
            clientException.setConnectionName(httpConnection.getUrl());
            clientException.setSeverity(Severity.SEVERE);
            ctx.logError("HTTP Client Exception: " + clientException.getMessage());
            ctx.raiseException(clientException);
        }catch(Exception ex){
            System.out.println("Event dispatch exception: " + ex.getMessage() +
                    " for HTTP Error: " + clientException.getErrorMessage());
        }
    }

    /**
     * Always throws, wrapping the error so that it can leave methods that declare no checked
     * exceptions.
     */
    private void reportAndRethrowError(Throwable error)
    {
        ctx.logError(error.getMessage());

        throw new RuntimeException(error);
    }

    /**
     * On a dispatch failure reportAndRethrowError throws a RuntimeException, which the generic
     * catch in doRepeatableServiceLogic then reports as a client exception.
     */
    private void raiseEvent(EventDatagram event)
    {
        try {
            ctx.raiseEvent(event, 0);
            ctx.logDebug("Actionable event [" + event.getEventId() + "] event has been raised. Even class: " + event.getClass());
        }catch(Exception ex){
            reportAndRethrowError(ex);
        }
    }

    //  Passive iterations run at the configured polling interval.
    protected long getPassiveIterationInterval()
    {
        return pollingInterval;
    }

    /**
     * Reports the build number from Version.
     */
    public int getMinorBuild()
    {
        return(Version.getBuild());
    }

    public int getMajorVersion()
    {
        return(Version.getMajorVersion());
    }

    public int getMinorVersion()
    {
        return(Version.getMinorVersion());
    }

    public String getVersion()
    {
        return(Version.getVersionString());
    }

    /**
     * Connection-level exceptions are only logged here, because the polling loop reports its own
     * failures separately.
     */
    public void onEvent(ClientException e)
    {
        ctx.logError("HTTP Exception: " + e.toString());
    }

    /**
     * Tags the advisory with this service's type and name before republishing it; dispatch
     * failures go to standard output.
     */
    public void onEvent(ConnectionStateChangeAdvisory e)
    {
        ctx.logInfo("HTTP connection state changed: " +
                e.getState().toString());

        try
        {
            e.setComponentName(ctx.getType() + "." + ctx.getName());
            ctx.raiseAdvisory(e);
        }
        catch(Exception ex)
        {
            System.out.println("Event dispatch error in raiseAdvisory(): " +
                    ex.getMessage() + " HTTP message: " + e.getMessage());
        }
    }

    /**
     * Builds the configuration descriptor, giving each of the eight properties that doInit reads a
     * label, a description and a default value; the service is registered for asynchronous
     * invocation.
     */
    public static ServiceConfigurationObject generateSco() throws Exception
    {
        RuntimeContext.getInstance();
        ServiceConfigurationObject sco =
                ServiceConfigurationFactory
                        .createServiceConfiguration(RuntimeContext.getInstance(),
                                "prototype", "HTTPEventSource", false);

        sco.setServiceClassName(HTTPEventSource.class.getName());
        sco.setServiceDescription("Allows to send HTTP requests with specified interval to the configured HTTP server.");
        sco.setServiceDisplayName("HTTP Event Source");
        sco.setInvokeMode(InvokeMode.ASYNC);

        ServiceConfigurationProperty prop;

        prop = sco.createProperty(CONNECTION,
                ServicePropertyType.CLIENT_FACTORY, null);
        prop.setLabel("HTTP Connection Factory");
        prop.setDescription("Specifies HTTP connection factory.");
        prop.setValue(new ClientFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);

        prop = sco.createProperty(ENABLE_BUFFERING,
                ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Enable Buffering");
        prop.setDescription("Specifies whether buffering of HTTP responses should be enabled.");
        prop.setValue(false);
        sco.addProperty(prop);

        prop = sco.createProperty(INCLUDE_HTTP_HEADERS,
                ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Include HTTP Headers");
        prop.setDescription("Specifies whether HTTP headers should be included into response.");
        prop.setValue(false);
        sco.addProperty(prop);

        prop = sco.createProperty(EVENT_ID,
                ServicePropertyType.STRING, null);
        prop.setLabel("Publish Event Id");
        prop.setDescription("Specifies event Id of the event which will be used for HTTP responses publishing.");
        prop.setValue("");
        sco.addProperty(prop);

        prop = sco.createProperty(HTTP_METHOD,
                ServicePropertyType.STRING, null);
        prop.setLabel("HTTP Method Name");
        prop.setDescription("Specifies HTTP method which should be used to call HTTP server (GET, POST, etc...).");
        prop.setValue("GET");
        sco.addProperty(prop);

        prop = sco.createProperty(POLLING_INTERVAL,
                ServicePropertyType.NUMERIC, null);
        prop.setLabel("Polling Interval");
        prop.setDescription("Specifies interval of HTTP server polling.");
        // The descriptor's default is 1000 ms; the field's initial 10000 applies only until doInit
        // reads this value.
        prop.setValue(1000);
        sco.addProperty(prop);

        prop = sco.createProperty(REQUEST_URI,
                ServicePropertyType.STRING, null);
        prop.setLabel("Request URI");
        prop.setDescription("Specifies request URI which should be sent to HTTP server.");
        prop.setValue("");
        sco.addProperty(prop);

        prop = sco.createProperty(RESPONSE_FORMAT,
                ServicePropertyType.STRING, null);
        prop.setLabel("Response Format");
        prop.setDescription("Specifies format of HTTP response.");
        // The range lists exactly the ResponseFormat names, so any allowed value passes valueOf in
        // doInit.
        prop.setRange("TEXT,XML,JSON,BINARY");
        prop.setValue("TEXT");
        sco.addProperty(prop);

        sco.addException("exception.cli.Interface");

        return(sco);
    }
}
