/*
 * Sends incoming events as HTTP requests over a connection made from a configured client factory,
 * and returns the response only when its status is 200. In dynamic mode the event is itself an
 * HTTPRequest and goes to processHttpRequest unchanged. In static mode doInit builds one
 * HTTPRequest from configuration, and processStaticHttpRequest fills its body or query parameters
 * from each event before passing it to processHttpRequest. The connection is created lazily on the
 * first request, with the service registered as its state and exception listener, and state
 * changes are forwarded as advisories. generateSco describes the handlers, event names and
 * properties that doInit later reads.
 */
package com.alvitra.service.http.evSink;

import com.alvitra.Trace;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The HTTPEventSink provides AlviTra event listener,
 * generating HTTP messages for specified HTTP service.
 *
 * It supports invocation of HTTP service via dynamic or static HTTP request.
 * Dynamic requests can be modeled by HTTP Request data object, it should contain
 * URI, method, headers, query parameters and body.
 * Static request can be modeled by custom or SDO Type(as XML or JSON) data objects,
 * which are used to build static HTTP Request body, or by a parameter map, which
 * supplies the query parameters. The rest of the HTTP request
 * components, such as URI, Method, Headers and Query Parameters are generated
 * from service configuration.
 *
 * In case of HTTP request failure, the error is packaged in a ClientException
 * and raised through the exception interface.
 */

public class HTTPEventSink
    extends AbstractService
    implements StateNotificationEventListener, ExceptionEventListener
{

    /**
     * Specify HTTP connection factory.
     */
    public static final String CONNECTION = "connection.http";

    /**
     * Enables static request mode for the service.
     */
    public static final String STATIC_REQUEST = "static.request";

    /**
     * Specifies Request Content Format for static request.
     */
    public static final String CONTENT_FORMAT = "content.format";

    /**
     * Specifies Request Content Type for static request.
     */
    public static final String CONTENT_TYPE = "content.type";

    /**
     * Specifies Request HTTP method for static request.
     */
    public static final String HTTP_METHOD = "http.method";

    /**
     * Specifies Request HTTP URI for static request.
     */
    public static final String URI = "uri";

    /**
     * Specify HTTP headers for static request.
     */
    private static final String HEADER_MAP = "header.map";

    /**
     * Specify HTTP Query Parameters for static request.
     */
    private static final String PARAMETER_MAP = "query.parameter.map";

    /**
     * Chooses how processStaticHttpRequest turns an event into body text in DataObject mode:
     * toString() for CustomString, or the context's default JSON or XML serializer; doInit also
     * sets a Content-Type header for JSON and XML only.
     */
    public enum ContentFormat {
        CustomString,
        JSON,
        XML
    }

    /**
     * Chooses where a static request carries the event: DataObject puts the serialized event in
     * the body, while ParameterMap merges a Map event into the query parameters and leaves the
     * body alone.
     */
    public enum ContentType {
        DataObject,
        ParameterMap
    }

    /**
     * The HTTP connection implementation.
     */
    private HTTPConnection httpConnection = null;
    /**
     * The client factory used to create HTTP connection.
     */
    private ClientFactory connectionFactory = null;
    /**
     * Holds HTTP request for static mode.
     */
    private HTTPRequest staticRequest = null;
    /**
     * The query parameters configured for static mode, kept apart from each request's own.
     */
    private Map<String, String> staticQueryParameters = null;
    /**
     * Static request content format.
     */
    private ContentFormat contentFormat = ContentFormat.CustomString;
    /**
     * Static request content type.
     */
    private ContentType contentType = ContentType.DataObject;

    /**
     * Sends the request and returns the response only for status 200; any other status, for
     * example 201 or 404, becomes a ClientException with code 1026. A ClientException, including
     * that status failure, goes through initClientException and is raised on the service's
     * exception interface before being thrown. Any other exception is wrapped by
     * createClientException, which logs it but does not raise it through the context.
     */
    public HTTPResponse processHttpRequest(HTTPRequest request)
            throws com.alvitra.sdo.excp.ClientException
    {
        try {
            // Must run before httpConnection is used, because the field stays null until the first
            // request creates the connection.
            checkHttpConnection();
            ctx.logDebug("HTTP Request: " + request.toString());
            ctx.logDebug("HTTP Request Headers: " + request.getHeaders());
            ctx.logDebug("HTTP Request Query Parameters: " + request.getQueryParameters());
            // connect() is called on every request, not only when the connection is first created.
            httpConnection.connect();
            HTTPResponse response = httpConnection.execute(request);
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new com.alvitra.sdo.excp.ClientException(1026,
                        "HTTP Request failure, response: " + response);
            } else {
                ctx.logDebug("HTTP Response: " + response);
                ctx.logDebug("HTTP Response Headers: " + response.getHeaders());
                ctx.logDebug("HTTP Response Trailers: " + response.getTrailers());
            }
            return response;
        } catch (com.alvitra.sdo.excp.ClientException e) {
            throw initClientException(e);
        } catch (Exception e) {
            throw createClientException(e, "Unable to perform HTTP request, " + e.getMessage());
        }
    }

    /**
     * Handles static-mode events by filling the single HTTPRequest built in doInit and sending it
     * through processHttpRequest. The same request object is reused for every event, so each call
     * replaces the body (DataObject) or the query parameters (ParameterMap) set by the call before
     * it, while method, URI and headers stay as configured.
     */
    public HTTPResponse processStaticHttpRequest(Object data)
            throws com.alvitra.sdo.excp.ClientException
    {
        ctx.logInfo("Process Static HTTP Request");
        // Both checks throw code 1016 before the try block, so they reach the caller without being
        // logged or wrapped as request failures.
        if (staticRequest == null) {
            throw new com.alvitra.sdo.excp.ClientException(1016,
                    "Service configuration error. Static HTTP request is not configured.", Severity.SEVERE);
        }
        if (data == null) {
            throw new com.alvitra.sdo.excp.ClientException(1016,
                    "Static HTTP request invocation failure. Data for request is NULL.", Severity.SEVERE);
        }
        try {
            checkHttpConnection();
            switch (contentType) {
                case DataObject:
                    String textData = null;
                    switch (contentFormat) {
                        case CustomString:
                            // CustomString accepts any object and sends its toString() text; XML
                            // and JSON hand the object to the context's default serializer.
                            textData = data.toString();
                            break;
                        case XML:
                            textData = context.getXSerializerFactory().getDefaultSerializer().serialize(data);
                            break;
                        case JSON:
                            textData = context.getJSONSerializerFactory().getDefaultSerializer().serialize(data);
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported Request Content Format '" +
                                    contentFormat + "'.");
                    }
                    // getBytes() without a charset encodes with the platform default encoding.
                    staticRequest.setData(textData.getBytes());
                    return processHttpRequest(staticRequest);
                case ParameterMap:
                    if (!(data instanceof Map)) {
                        // Used only for the error text: the semantic type name if the cache knows
                        // the class, otherwise the simple class name.
                        String type = context.getSemanticTypeCache().resolveSemanticClass(data.getClass());
                        if (type == null) {
                            type = data.getClass().getSimpleName();
                        }
                        throw new IllegalArgumentException("Unsupported data '" + type + "'received for " +
                                ContentType.ParameterMap + " Request Content Type. Map is expected.");
                    }
                    // Keys and values are cast to String without a check. The event's entries are
                    // added to the configured parameters, replacing those of the same name.
                    Map<String, String> queryParameters = new HashMap<String, String>(staticQueryParameters);
                    // The copy starts from the configured parameters on every call, so event
                    // entries never carry over: with configured {a=1}, an event {a=2, b=3} sends
                    // a=2 and b=3, and a following event {c=4} sends a=1 and c=4.
                    queryParameters.putAll((Map<String, String>) data);
                    // Installing a new map, rather than adding to the request's current one,
                    // leaves staticQueryParameters as configured for the next event.
                    staticRequest.setQueryParameters(queryParameters);
                    return processHttpRequest(staticRequest);
                default:
                    throw new IllegalArgumentException("Unsupported Request Content Type '" + contentType + "'.");
            }
        } catch (Exception e) {
            throw createClientException(e, "Unable to perform HTTP request, " + e.getMessage());
        }
    }


    /**
     * Checks status of HTTP connection, and tries to create it,
     * if it is not available. Also registers HTTP connection internal
     * event listeners.
     * @throws com.alvitra.sdo.excp.ClientException HTTP connection creation error.
     */
    private void checkHttpConnection() throws com.alvitra.sdo.excp.ClientException
    {
        // Precondition: doInit has set connectionFactory. The listeners and the logger are
        // attached only when the connection is created, so once per connection rather than once
        // per request.
        if (httpConnection == null) {
            httpConnection = (HTTPConnection) connectionFactory.createConnection();
            // Registers event listeners.
            httpConnection.setStateNotificationEventListener(this);
            httpConnection.setExceptionEventListener(this);
            if (ctx.getLogger() != null)
                httpConnection.setServiceLogger(ctx.getLogger());
        }
    }

    /**
     * Reads configuration in a fixed order. The connection factory is required in both modes.
     * Static mode is on only when static.request exists and is true; content type, content format,
     * HTTP method and URI are then each required, while the header and query parameter tables are
     * optional. A ServiceConfigurationException from any step is logged and rethrown unchecked by
     * reportAndRethrowError.
     */
    protected void doInit() throws ServiceFrameworkException
    {
        try
        {
            assertPropertyExistAndNotNull(CONNECTION);
            connectionFactory = ctx.lookupClientFactoryProperty(CONNECTION);
            if (ctx.existsProperty(STATIC_REQUEST) &&
                    ctx.lookupBooleanProperty(STATIC_REQUEST)) {
                // Create static HTTPRequest object.
                staticRequest = new HTTPRequest();
                staticRequest.setHeaders(new HashMap<String, String>());
                staticRequest.setQueryParameters(new HashMap<String, String>());
                // Initialize Request Content Type.
                assertPropertyExistAndNotNull(CONTENT_TYPE);
                // valueOf needs the exact constant name, such as ParameterMap; any other text
                // throws IllegalArgumentException, which the catch below does not handle. The
                // ranges set in generateSco list these same names.
                contentType = ContentType.valueOf(ctx.lookupEnumProperty(CONTENT_TYPE));
                // Initialize Request Content Format.
                assertPropertyExistAndNotNull(CONTENT_FORMAT);
                contentFormat = ContentFormat.valueOf(ctx.lookupEnumProperty(CONTENT_FORMAT));
                // CustomString sets no Content-Type header. A header.map entry named exactly
                // Content-Type is applied after this and replaces the JSON or XML value.
                if (contentFormat == ContentFormat.XML) {
                    staticRequest.getHeaders().put("Content-Type", "application/xml");
                } else if (contentFormat == ContentFormat.JSON) {
                    staticRequest.getHeaders().put("Content-Type", "application/json");
                }
                // Initialize HTTP method.
                assertPropertyExistAndNotNull(HTTP_METHOD);
                // The method string comes from an enumeration property whose range in generateSco
                // is GET, POST, PUT, PATCH and DELETE, and it is passed to setMethod unchanged.
                staticRequest.setMethod(ctx.lookupEnumProperty(HTTP_METHOD));
                // Initialize URI.
                assertPropertyExistAndNotNull(URI);
                staticRequest.setUri(ctx.lookupStringProperty(URI));
                // Initialize Headers.
                if (ctx.existsProperty(HEADER_MAP)) {
                    if (staticRequest.getHeaders() == null) {
                        staticRequest.setHeaders(new HashMap<String, String>());
                    }
                    Hashtable<String, ServiceConfigurationProperty> headers =
                            ctx.lookupTableProperty(HEADER_MAP);
                    // Table keys become header names, and each entry's property value is turned
                    // into text with toString().
                    for (String key : headers.keySet()) {
                        staticRequest.getHeaders().put(key, headers.get(key).getValue().toString());
                    }
                } else {
                    ctx.logDebug("Static header.map is not specified.");
                }
                // Initialize query parameters if any.
                if (ctx.existsProperty(PARAMETER_MAP)) {
                    if (staticRequest.getQueryParameters() == null) {
                        staticRequest.setQueryParameters(new HashMap<String, String>());
                    }
                    Hashtable<String, ServiceConfigurationProperty> parameters =
                            ctx.lookupTableProperty(PARAMETER_MAP);
                    for (String key : parameters.keySet()) {
                        staticRequest.getQueryParameters().put(key, parameters.get(key).getValue().toString());
                    }
                } else {
                    ctx.logDebug("Static query.parameter.map is not specified.");
                }
                // Keeps the configured parameters apart, so ParameterMap mode can copy from them
                // for each event after it has replaced the request's own map.
                staticQueryParameters = staticRequest.getQueryParameters();
                ctx.logDebug("Static HTTPRequest: method: " + staticRequest.getMethod() + ", uri: " +
                        staticRequest.getUri() + ", headers: " +
                        staticRequest.getHeaders() + ", parameters: " +
                        staticRequest.getQueryParameters());
            }
            // toString reports httpConnection, which is still null here because the connection is
            // created on the first request, so this logs "connection: null".
            ctx.logInfo("HTTPEventSink initialized: " + toString());
            if (staticRequest != null) {
                ctx.logInfo("Static HTTP Request Mode.");
                ctx.logInfo("contentFormat: " + contentFormat + ", contentType: " +
                        contentType);
                ctx.logInfo("HTTP Request: " + staticRequest.toString());
                ctx.logInfo("HTTP Request Headers: " + staticRequest.getHeaders());
                ctx.logInfo("HTTP Request Query Parameters: " + staticRequest.getQueryParameters());
            } else {
                ctx.logInfo("Dynamic HTTP Request Mode.");
            }
        }
        catch (ServiceConfigurationException e)
        {
            reportAndRethrowError(e);
        }
    }

    @Override
    public void destroy() throws ServiceFrameworkException
    {
        // The factory is set only once doInit has got past the connection lookup. A failure in
        // destroyAll is logged and not rethrown, so destroy still returns normally.
        if (connectionFactory != null) {
            try {
                connectionFactory.destroyAll();
            } catch (Exception e) {
                ctx.logError("Failed to destroy connection factory '" +
                        connectionFactory.toString() + "'. Cause: " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        return "connection: " + httpConnection;
    }

    /**
     * Logs the message and wraps e in a RuntimeException, so initialisation fails with an
     * unchecked exception whose cause is the configuration error.
     */
    private void reportAndRethrowError(Throwable e)
    {
        ctx.logError(e.getMessage());
        throw new RuntimeException(e);
    }

    /**
     * Initialize and raise client exception.
     * @param e HTTP client exception.
     * @return Processed exception.
     */
    private com.alvitra.sdo.excp.ClientException initClientException(
            com.alvitra.sdo.excp.ClientException e) {
        // Adds the connection URL and SEVERE severity to e, then raises it on the service's
        // exception interface. If raising fails, the error is printed to standard output and e is
        // still returned, so the caller throws it either way.
        try {
            // Sends Exception event to interface.
            if (httpConnection != null) {
                e.setConnectionName(httpConnection.getUrl());
            }
            e.setSeverity(Severity.SEVERE);
            ctx.logError("HTTP Client Exception: " + e.getMessage());
            Trace.logException(this, e, true);
            ctx.raiseException(e);
            ctx.logDebug("Exception event [" + e.getEventId() + "] event has been raised.");
        } catch (Exception xe) {
            System.out.println("Event dispatch exception: " + xe.getMessage() +
                    " for HTTP Error: " + e.getErrorMessage());
        }
        return e;
    }

    /**
     * Create client exception.
     * @param e HTTP Exception.
     * @param m Exception message.
     * @return Processed exception.
     */
    private com.alvitra.sdo.excp.ClientException createClientException(Exception e, String m) {
        // Unlike initClientException, this does not raise the exception through the context; the
        // caller only throws it. m is used only in the log line, while the new exception's message
        // is rebuilt from e.getMessage() and e becomes its cause.
        ctx.logError("HTTP Client Exception: " + m);
        Trace.logException(this, e, true);
        com.alvitra.sdo.excp.ClientException clientException = new
                com.alvitra.sdo.excp.ClientException(1026,
                "Unable to perform HTTP request, " + e.getMessage(), e, Severity.SEVERE);
        if (httpConnection != null) {
            clientException.setConnectionName(httpConnection.getUrl());
        }
        return clientException;
    }

    /**
     * These report this package's Version, so getMinorBuild returns the build number 5;
     * getMajorVersion and getMinorVersion come from the inherited com.alvitra.Version methods.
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
     * Handles HTTP exception event.
     * @param event Exception event from HTTP connection.
     */
    @Override
    public void onEvent(com.alvitra.sdo.excp.ClientException event)
    {
        // Called by the connection as its registered exception listener; it only logs, and errors
        // reach callers through processHttpRequest's own catch blocks.
        ctx.logError("HTTP Exception: " + event.toString());
    }

    /**
     * Handles HTTP state notification event.
     * @param event State notification event.
     */
    public void onEvent(ConnectionStateChangeAdvisory event)
    {
        // Tags the advisory with this service's type and name joined by a dot, for example "T.N"
        // for type T and name N, then forwards it through the context. A dispatch failure is
        // printed to standard output and not rethrown.
        ctx.logInfo("HTTP connection state changed: " + event.getState().toString());
        try {
            event.setComponentName(ctx.getType() + "." + ctx.getName());
            ctx.raiseAdvisory(event);
        } catch (Exception xe) {
            System.out.println("Event dispatch error in raiseAdvisory(): " + xe.getMessage() +
                    " HTTP message: " + event.getMessage());
        }
    }

    /**
     * Generates SCO object for the service.
     * @return Initialized SCO.
     * @throws Exception Unable to create SCO object.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
        RuntimeContext.getInstance();
        // Register necessary data event prototypes.
        SDOUtils.addDataEventPrototype("event.http.request", "HTTPRequest");
        SDOUtils.addDataEventPrototype("event.http.request.static", "object");
        SDOUtils.addDataEventPrototype("event.http.response", "HTTPResponse");
        ServiceConfigurationObject sco = ServiceConfigurationFactory
                .createServiceConfiguration(
                        RuntimeContext.getInstance(), "prototype",
                        HTTPEventSink.class.getSimpleName(), false);
        sco.setServiceClassName(HTTPEventSink.class.getName());
        sco.setServiceDescription("Allows to send an HTTP request to the configured server.");
        sco.setServiceDisplayName("HTTP Event Sink");
        sco.setInvokeMode(InvokeMode.ASYNC);
        SemanticType httpRequestSemType = RuntimeContext.getInstance().getSemanticTypeCache()
                .lookupSemanticType("HTTPRequest");
        SemanticType httpResponseSemType = RuntimeContext.getInstance().getSemanticTypeCache()
                .lookupSemanticType("HTTPResponse");
        SemanticType httpStaticRequestSemType = RuntimeContext.getInstance().getSemanticTypeCache()
                .lookupSemanticType("object");
        // Handler for dynamic HTTP requests.
        EventHandler h = new EventHandler(sco, "processHttpRequest", "HTTPRequestHandler");
        h.bindRequestObject("event.http.request", httpRequestSemType);
        h.bindResponseObject("event.http.response", httpResponseSemType);
        sco.addEventHandler(h);
        h = new EventHandler(sco, "processStaticHttpRequest", "StaticHTTPRequestHandler");
        h.bindRequestObject("event.http.request.static", httpStaticRequestSemType);
        h.bindResponseObject("event.http.response", httpResponseSemType);
        sco.addEventHandler(h);
        // Configuration properties.
        // HTTP connection factory.
        ServiceConfigurationProperty prop =
                sco.createProperty(CONNECTION, ServicePropertyType.CLIENT_FACTORY, null);
        prop.setLabel("HTTP Connection Factory");
        prop.setDescription("Specifies HTTP connection factory.");
        // Sets dummy connection configuration value to let user know
        // the value type.
        prop.setValue(new ClientFactoryPropertyValue("FactoryName", "FactoryType"));
        sco.addProperty(prop);
        // Static Request & Mode properties.
        prop = sco.createProperty(STATIC_REQUEST, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Static Request Flag");
        prop.setDescription("Enables static request mode for the service.");
        prop.setValue(Boolean.FALSE);
        sco.addProperty(prop);
        prop = sco.createProperty(CONTENT_TYPE, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Request Content Type");
        prop.setDescription("Specifies Request Content Type for static request.");
        // The range lists the exact enum constant names, so any chosen value passes
        // ContentType.valueOf in doInit; the same holds for the format range below.
        prop.setRange(ContentType.DataObject.name() + "," + ContentType.ParameterMap.name());
        prop.setValue(ContentType.DataObject.name());
        sco.addProperty(prop);
        prop = sco.createProperty(CONTENT_FORMAT, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Request Content Format");
        prop.setDescription("Specifies Request Content Format for static request.");
        prop.setRange(ContentFormat.JSON.name() + "," + ContentFormat.XML.name() + "," +
                ContentFormat.CustomString.name());
        // The configured default is XML, whereas the field starts at CustomString; in static mode
        // doInit replaces the field with the configured value.
        prop.setValue(ContentFormat.XML.name());
        sco.addProperty(prop);
        prop = sco.createProperty(HTTP_METHOD, ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Static Request HTTP Method");
        prop.setDescription("Specifies Request HTTP method for static request.");
        prop.setRange("GET,POST,PUT,PATCH,DELETE");
        prop.setValue("GET");
        sco.addProperty(prop);
        prop = sco.createProperty(URI, ServicePropertyType.STRING, null);
        prop.setLabel("Static Request HTTP URI");
        prop.setDescription("Specifies Request HTTP URI for static request.");
        prop.setValue("acme.com");
        sco.addProperty(prop);
        prop = sco.createProperty(HEADER_MAP, ServicePropertyType.TABLE, null);
        prop.setLabel("HTTP Headers");
        prop.setDescription("Specify HTTP Headers for static request.");
        // Header Value property.
        ServiceConfigurationProperty headerValue = sco.createProperty
                ("http.header.value", ServicePropertyType.STRING, "main.group");
        // Each table is seeded with one sample string property under a sample key, showing the
        // shape doInit expects: every key becomes a header or query parameter name and the
        // property's value its text.
        headerValue.setValue("header_value");
        ((Hashtable) prop.getValue()).put("header_name", headerValue);
        sco.addProperty(prop);
        prop = sco.createProperty(PARAMETER_MAP, ServicePropertyType.TABLE, null);
        prop.setLabel("HTTP Query Parameters");
        prop.setDescription("Specify static Query Parameters.");
        // Parameter Value property.
        ServiceConfigurationProperty paramValue = sco.createProperty
                ("query.parameter.value", ServicePropertyType.STRING, "main.group");
        paramValue.setValue("parameter_value");
        ((Hashtable) prop.getValue()).put("parameter_name", paramValue);
        sco.addProperty(prop);
        sco.addException("exception.cli.Interface");
        return sco;
    }
}
