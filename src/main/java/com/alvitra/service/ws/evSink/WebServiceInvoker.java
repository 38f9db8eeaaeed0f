/*
 * Turns an XMLEvent holding SOAP body XML into a SOAP request, posts it to a configured endpoint
 * and returns the reply as a new XMLEvent. invokeWebService drives the flow: prepareRequest builds
 * the message, optionally with a WS-Security username token, then invoke sends it and
 * checkForFault screens the reply. doInit must run first to load settings and create the
 * connection factory, and start must run before requests are accepted. After the first two checks,
 * failures are not thrown; they are logged, passed to the runtime through raiseException, and null
 * is returned.
 */
package com.alvitra.service.ws.evSink;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.SoapFaultException;
import com.alvitra.sdo.excp.SoapRequestException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.ServiceRuntimeException;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.ws.SCOProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServiceInvoker extends AbstractService
{

    /**
     * Set by start and cleared by stop; invokeWebService rejects every event while it is false.
     */
    private boolean isActive = false;
    /**
     * These stay empty until doInit reads them; if a lookup fails partway, this and later fields
     * keep their initial values.
     */
    private String username = "";
    private String password = "";
    private String url = "";
    /**
     * When false, prepareRequest forces the SOAP 1.1 message factory before creating each message.
     */
    private boolean isSoapVersion2_0 = false;
    /**
     * Adds the WS-Security username token to each request header and turns on password masking in
     * the request debug log.
     */
    private boolean plainPasswdAuth = false;
    /**
     * Created once in doInit and shared by all calls; invoke opens and closes its own connection
     * from it for each request.
     */
    private SOAPConnectionFactory factory;
    private static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * System property that MessageFactory.newInstance consults to choose its implementation class.
     */
    private static final String SOAP_VERSION_PROPERTY_NAME = "javax.xml.soap.MessageFactory";
    private static final String SOAP_VERSION_1_1_IMPL = "com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl";

    private SOAPMessage prepareRequest(String envelopeBody)
    {
        // Returns null on any failure, and invokeWebService then makes no call. A SOAP error or
        // a body that does not parse is also raised as SoapRequestException 5000.
        SOAPMessage result = null;
        try
        {
            if (!isSoapVersion2_0)
            {
                // This JVM-wide system property is set before MessageFactory.newInstance so the
                // lookup picks the 1.1 implementation; nothing here clears it, so it stays in
                // force for later factory lookups in the same process.
                System.setProperty(SOAP_VERSION_PROPERTY_NAME, SOAP_VERSION_1_1_IMPL);
            }
            /*
             * SOAP Part adding SOAP part to the SOAP message
             */
            MessageFactory messageFactory = MessageFactory.newInstance();
            SOAPMessage request = messageFactory.createMessage();
            SOAPPart soapPart = request.getSOAPPart();
            // SOAP Envelope
            SOAPEnvelope envelope = soapPart.getEnvelope();
            // A freshly created message already has an empty header and body, which receive the
            // security token and the parsed document.
            SOAPBody body = envelope.getBody();
            SOAPHeader header = envelope.getHeader();
            /**
             * Plain password authorization
             */
            if (plainPasswdAuth)
            {
                // Builds a Security element containing a UsernameToken that holds Username and
                // Password, all in the WS-Security namespace; an empty configured username still
                // yields an empty Username element.
                SOAPElement securityElement =
                        header.addChildElement(envelope.createName("Security", "wsse", WSSE_NAMESPACE));
                SOAPElement headerElement =
                        securityElement.addChildElement(envelope.createName("UsernameToken", "wsse", WSSE_NAMESPACE));
                headerElement.addChildElement(envelope.createName("Username", "wsse", WSSE_NAMESPACE)).addTextNode(username);
                SOAPElement passwdElement = headerElement.addChildElement(envelope.createName("Password", "wsse", WSSE_NAMESPACE));
                // The Type attribute marks the password as sent in clear text rather than as a
                // digest.
                passwdElement.addAttribute(envelope.createName("Type"), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
                passwdElement.addTextNode(password);
            }
            /**
             * Document builder factory creating DocumentBuilder Document
             * builder is used to build DOM (Document Object Model)
             */
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps prefixes and namespace URIs on the parsed nodes so they
            // carry over into the SOAP body.
            dbFactory.setNamespaceAware(true);
            // the body comes from the event, so DTDs and external entities are refused
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            StringReader reader = new StringReader(envelopeBody);
            // The whole event text is parsed as one document, so it needs a single root element;
            // for example "<a/><b/>" fails with SAXException.
            Document document = builder.parse(new InputSource(reader));
            // addDocument moves the document's root element into the SOAP body, so the request
            // body carries exactly the event's XML.
            body.addDocument(document);
            // Updates the message after the header and body edits so that writeTo and the later
            // call see the current content.
            request.saveChanges();
            result = request;
        } catch (SAXException error)
        {
            ctx.logError("SOAP request creation error. " + error.getMessage());
            raiseException(new SoapRequestException(5000, error));
        } catch (ParserConfigurationException error)
        {
            // Also reached when the parser refuses the doctype feature; this case is only logged,
            // so the event yields neither a request nor a raised exception.
            ctx.logError("Input XML parsing error. Please verify its content. " + error.getMessage());
        } catch (IOException error)
        {
            // An IOException here comes from reading the event text during parsing; like the
            // configuration case, it is only logged.
            ctx.logError("IO error. Can not build a reply message. " + error.getMessage());
        } catch (SOAPException error)
        {
            raiseException(new SoapRequestException(5000, error));
        }
        return result;
    }

    /**
     * This method calls web service and returns reply to the service as a
     * string.
     * 
     * @param request the SOAP request to be sent to remote Web Service
     * @return The SOAP reply to the request
     */
    private String invoke(SOAPMessage request)
    {
        // This method never throws. Faults and errors become raised exception events, and null is
        // returned. The connection opened for the call is closed whatever its outcome.
        SOAPConnection conn = null;
        try
        {
            conn = factory.createConnection();
            ByteArrayOutputStream soapReq = new ByteArrayOutputStream();
            request.writeTo(soapReq);
            // The request bytes are decoded with the platform default charset only for the debug
            // log; the call sends the SOAPMessage itself, not this string.
            String requestString = new String(soapReq.toByteArray());
            if (plainPasswdAuth && password != null && !password.isEmpty())
            {
                // keep the plain password out of the debug log
                requestString = requestString.replace(password, "********");
            }
            // Splitting between adjacent tags puts each element on its own log line; for example
            // "<a><b/></a>" logs as three lines.
            ctx.logDebug("SOAP Request\n------------\n" + requestString.replaceAll("><", ">\n<") + "\n------------\n");
            // Sends synchronously to the configured URL and blocks until the endpoint replies; any
            // failure here ends in one of the catch blocks below.
            SOAPMessage reply = conn.call(request, url);
            ByteArrayOutputStream soapReply = new ByteArrayOutputStream();
            reply.writeTo(soapReply);
            // writeTo encodes in the message's character set, UTF-8 unless the reply names another.
            String charset = (String) reply.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
            String replyString = new String(soapReply.toByteArray(), charset != null ? charset : "UTF-8");
            ctx.logDebug("SOAP Reply\n------------\n" + replyString.replaceAll("><", ">\n<") + "\n------------\n");
            // The reply is serialized before this check because extractContentAsDocument removes
            // the body's child element from the reply message.
            if (checkForFault(reply))
            {
                // The fault has already been raised as a SoapFaultException event, so no reply
                // event is made.
                return null;
            }
            ctx.logInfo("Web service at '" + url + "' has been successfully invoked.");
            return replyString;
        } catch (SoapRequestException error)
        {
            // Order matters: a SoapRequestException from checkForFault is raised as it is, before
            // the broader handlers wrap errors in new codes, 5000 for SOAP errors and 6108 for
            // anything else.
            raiseException(error);
        } catch (SOAPException error)
        {
            raiseException(new SoapRequestException(5000, error));
        } catch (Exception error)
        {
            raiseException(new ServiceFrameworkException(6108, error));
        } finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            } catch (SOAPException error)
            {
                // A close failure is only logged, so it never replaces the call's result or its
                // raised exception.
                ctx.logError("SOAP connection close error. " + error.getMessage());
            }
        }
        return null;
    }

    /**
     * Inspects the SOAP reply received from the web service for an error
     * 
     * @param reply the SOAP reply to be inspected
     * @throws SoapRequestException if there is an issue reading the reply
     * @return true if SOAP reply had a Fault exception, false if not
     */
    private boolean checkForFault(SOAPMessage reply)
            throws SoapRequestException
    {
        try
        {
            // extractContentAsDocument requires exactly one child element in the body and
            // otherwise throws SOAPException, so an empty reply body surfaces as
            // SoapRequestException 5000.
            Document replyDoc = reply.getSOAPBody().extractContentAsDocument();
            Node firstReplyNode = replyDoc.getFirstChild();
            // Only a Fault element in the SOAP 1.1 envelope namespace counts; any other first
            // element is treated as a normal reply.
            if (firstReplyNode.getLocalName().equals("Fault") && firstReplyNode.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/"))
            {
                NodeList list = firstReplyNode.getChildNodes();
                String faultCode = "";
                String faultString = "";
                // Child nodes include whitespace text nodes whose local name is null, which the
                // constant-first equals calls skip; a missing faultcode or faultstring stays
                // empty, and if one repeats, the last one wins.
                for (int k = 0; k < list.getLength(); k++)
                {
                    Node node = list.item(k);
                    if ("faultcode".equals(node.getLocalName()))
                    {
                        faultCode = node.getTextContent();
                    } else if ("faultstring".equals(node.getLocalName()))
                    {
                        faultString = node.getTextContent();
                    }
                }
                // Raised here with SEVERE severity, so on true the caller only has to return null.
                SoapFaultException fault = new SoapFaultException(faultCode, faultString);
                fault.setSeverity(Severity.SEVERE);
                raiseException(fault);
                return true;
            }
            return false;
        } catch (SOAPException error)
        {
            throw new SoapRequestException(5000, error);
        }
    }

    /**
     * Produces a String out of XML document
     * 
     * @param doc - document to be transformed into a string
     * @return XML string presentation of the passed document
     */
    private String printXmlDocument(Document doc)
            throws TransformerException
    {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        // A transformer built without a stylesheet copies the DOM unchanged, so the result is the
        // document's plain serialized XML.
        Transformer xform = tfactory.newTransformer();

        Source src = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);
        xform.transform(src, result);
        return writer.toString();
    }

    @Override
    public void destroy()
    {
    }

    public String getVersion()
    {
        return Version.getVersionString();
    }

    public void doInit()
    {
        try
        {
            ctx.logInfo("Service initializing...");
            // The factory is created first so that a failed property lookup below still leaves it
            // usable; if factory creation fails instead, no properties are read and factory stays
            // null.
            factory = SOAPConnectionFactory.newInstance();
            // The lookups run in sequence inside one try, so a failing lookup leaves its field and
            // every later one at the initial value; for example, a bad user property leaves url
            // empty and both flags false.
            username = ctx.lookupStringProperty(SCOProperties.WEB_SERVICE_USER);
            password = ctx.lookupPasswordProperty(SCOProperties.WEB_SERVICE_PASSWD);
            url = ctx.lookupStringProperty(SCOProperties.WEB_SERVICE_URL);
            isSoapVersion2_0 = ctx.lookupBooleanProperty(SCOProperties.SOAP_VERSION_2_0);
            plainPasswdAuth = ctx.lookupBooleanProperty(SCOProperties.PLAIN_PASSWD_AUTH);
        } catch (ServiceConfigurationException error)
        {
            // Configuration and runtime errors are only logged, so doInit still returns normally
            // with whatever values were loaded.
            ctx.logError("Service initialization error: " + error.getMessage());
        } catch (RuntimeException error)
        {
            ctx.logError("Service initialization error: " + error.getMessage());
        } catch (SOAPException error)
        {
            raiseException(new SoapRequestException(5000, error));
        }
        // Logged on every path through doInit, including after a logged failure.
        ctx.logInfo("Service initialized.");
    }

    @Override
    public void start() throws ServiceFrameworkException
    {
        // The flag is set only after super.start returns, so a failed start leaves requests
        // rejected.
        super.start();
        isActive = true;
    }

    @Override
    public void stop() throws ServiceFrameworkException
    {
        // Cleared before super.stop so that new events are rejected while the stop is in progress.
        isActive = false;
        super.stop();
    }

    /**
     * Event handler. Handles event containing SOAP envelop body. Invokes web
     * service.
     * 
     * @return Reply Event
     */
    public Object invokeWebService(Object e)
    {
        XMLEvent wsReplyEvent = null;
        String wsReply = null;
        // These two checks sit outside the try, so they are thrown to the caller instead of being
        // turned into exception events.
        if (!isActive)
        {
            throw new IllegalStateException("Service is not started.");
        }
        if (!(e instanceof XMLEvent))
        {
            throw new ServiceRuntimeException("Web Service Call Error: Semantic Type mismatch. Expected XMLEvent, received '" + e.getClass().getName() + "'.");
        }
        try
        {
            // The event's XML fragment becomes the body content, and prepareRequest wraps it in
            // the envelope.
            String soapEnvelopeBody = ((XMLEvent) e).getXFragment();
            SOAPMessage requestMsg = prepareRequest(soapEnvelopeBody);
            // A null message means prepareRequest already logged or raised the problem, so no call
            // is made and the method returns null.
            if (requestMsg != null)
            {
                ctx.logDebug("Invoke Web Service..");
                wsReply = invoke(requestMsg);
                ctx.logDebug("Web Service invoked successfully.");
            }
            // construct the Soap Reply event
            if (wsReply != null)
            {
                // A new reply event is created from the XMLEvent prototype and filled with the
                // full reply envelope text, not just its body.
                wsReplyEvent = (XMLEvent) context.getEventDatagramFactory().createEvent("e.prototype.XMLEvent");
                wsReplyEvent.setXML(wsReply);
            }
        } catch (Exception ex)
        {
            // Any other failure, such as creating the reply event, is wrapped in
            // FabricRequestException and raised instead of thrown.
            raiseException(new FabricRequestException(ex));
        }
        return wsReplyEvent;
    }

    /**
     * Tries to handle exceptions which service receives. Displays error
     * message and passes exception up to the runtime module.
     * 
     * @param exception The exception to be handled
     */
    private void raiseException(IAbstractExceptionEvent exception)
    {
        try
        {
            // Picks the first non-null of getMessage and getErrorMessage and falls back to fixed
            // text, so the log line never reads "null".
            ctx.logError(exception.getMessage() != null ? exception.getMessage() : exception.getErrorMessage() != null ? exception.getErrorMessage() : "Exception with an empty message has been thrown.");
            // Severity is forced to SEVERE on every raised event, overriding any level the caller
            // set.
            exception.setSeverity(Severity.SEVERE);
            ctx.raiseException(exception);
        } catch (Exception error)
        {
            // A dispatch failure falls back to standard output, so raiseException itself never
            // throws to its callers.
            System.out.println("Event dispatch error in raiseException(): " + exception.getMessage());
        }
    }

    /**
     * @return Returns an integer designating the minor build number.
     */
    public int getMinorBuild()
    {
        return Version.getBuild();
    }

    /**
     * @return Returns an integer designating the Major Version.
     */
    public int getMajorVersion()
    {
        // getMajorVersion and getMinorVersion come from the base Version class that the local
        // Version extends.
        return Version.getMajorVersion();
    }

    /**
     * @return Returns an integer designating the Minor Version.
     */
    public int getMinorVersion()
    {
        return Version.getMinorVersion();
    }

    public static ServiceConfigurationObject generateSco()
            throws Exception
    {
        // The returned instance is ignored here; the factory call below fetches it again.
        RuntimeContext.getInstance();
        // Registered before the createEvent calls below, which request events by these two names.
        SDOUtils.addEventPrototype("XMLEvent", "event.soap.request");
        SDOUtils.addEventPrototype("XMLEvent", "event.soap.reply");
        ServiceConfigurationObject sco =
                ServiceConfigurationFactory.createServiceConfiguration(
                        RuntimeContext.getInstance(),
                        "prototype",
                        Version.SERVICE_NAME,
                        false);
        sco.setServiceClassName(WebServiceInvoker.class.getName());
        sco.setServiceDescription("Allows to invoke Web Service using provided SOAP envelop body.");
        sco.setServiceDisplayName("Web Service Request");
        sco.setInvokeMode(InvokeMode.ASYNC);

        EventHandler handler = new EventHandler(sco, "invokeWebService", "WebServiceInvokeHandler");
        EventDatagram prototype = EventDatagramFactory.getInstance().createEvent("event.soap.request");
        // The handler binds whole event prototypes for request and reply, so invokeWebService
        // receives an event object and returns one.
        handler.bindRequestEvent(prototype);
        prototype = EventDatagramFactory.getInstance().createEvent("event.soap.reply");
        handler.bindResponseEvent(prototype);
        sco.addEventHandler(handler);
        ServiceConfigurationProperty prop;

        prop = sco.createProperty(SCOProperties.PLAIN_PASSWD_AUTH, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Plain Password Authentication");
        prop.setDescription("Specifies whether web service requires plain password authentication.");
        prop.setValue(false);
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.SOAP_VERSION_2_0, ServicePropertyType.BOOLEAN, null);
        prop.setLabel("SOAP 2.0");
        prop.setDescription("Specifies which version of SOAP protocol should be used 2.0 or 1.1.");
        // With this default on, prepareRequest leaves the message factory choice alone unless an
        // instance turns the flag off.
        prop.setValue(true);
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.WEB_SERVICE_PASSWD, ServicePropertyType.PASSWORD, null);
        prop.setLabel("Web Service Password");
        prop.setDescription("Specifies password for plain password authorization.");
        // This default text is sent as the password if plain authentication is enabled and the
        // value is left unchanged.
        prop.setValue(new PasswordPropertyValue("Password goes here"));
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.WEB_SERVICE_USER, ServicePropertyType.STRING, null);
        prop.setLabel("Web Service User");
        prop.setDescription("Specifies username for plain password authorization.");
        prop.setValue("");
        sco.addProperty(prop);

        prop = sco.createProperty(SCOProperties.WEB_SERVICE_URL, ServicePropertyType.STRING, null);
        prop.setLabel("Web Service URL");
        prop.setDescription("Specifies URL where Web Service is located.");
        // With an empty default URL, each instance needs its own endpoint before calls can
        // succeed.
        prop.setValue("");
        sco.addProperty(prop);

        // Declares two exception event names on the configuration, one for SOAP request errors and
        // one for SOAP faults.
        sco.addException("exception.ws.SoapRequest");
        sco.addException("exception.ws.SoapFault");

        return sco;
    }
}
