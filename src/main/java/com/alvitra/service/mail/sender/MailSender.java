/*
 * Runs as a framework service that turns incoming objects and MailEvents into SMTP mail. doInit
 * copies the SMTP, sender, recipient, subject, delay, timeout and retry settings from the service
 * configuration into fields that every later send reads. Each send waits out the optional delay
 * and then enters a retry loop. Every attempt runs on its own single-thread executor under a time
 * limit, and only a timeout causes another attempt. The worker builds a Session, fills a
 * MimeMessage and connects with its own connection-attempt loop before sending. generateSco builds
 * the matching configuration, declaring each property with its default and binding
 * sendMailFromEvent to the MailEvent prototype.
 */
package com.alvitra.service.mail.sender;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender 
	extends AbstractService
{
	/**
	 * The defaults serve both as the field initial values below and as the declared property
	 * defaults in generateSco, so the two stay in step.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30;
	private static final int DEFAULT_CONNECTION_ATTEMPTS = 1;
	private static final int DEFAULT_MAIL_SEND_TIMEOUT_SECONDS = 30;
	private static final int DEFAULT_MAIL_SEND_RETRIES = 3;
	
	/**
	 * These are filled by doInit, and empty strings mean unset. An empty username turns
	 * authentication off in the send worker.
	 */
	private String host = "";
	private String port = "";
	private String username = "";
	private String password = "";
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int connectionAttempts = DEFAULT_CONNECTION_ATTEMPTS;
	/**
	 * This is the limit in seconds for one send attempt, applied to future.get.
	 */
	private int mailSendTimeoutSeconds = DEFAULT_MAIL_SEND_TIMEOUT_SECONDS;
	/**
	 * This bounds the total number of attempts, not the extra ones. With 3, attempts run with
	 * counters 1, 2 and 3, and the fourth call gives up.
	 */
	private int mailSendRetries = DEFAULT_MAIL_SEND_RETRIES;
	private boolean startTlsRequired = false;
	private boolean sslRequired = false;
	
	
	private String subject = ""; 
	/**
	 * Set as the From address of every message.
	 */
	private InternetAddress replyToAddress;
	/**
	 * Stays null when the property is absent or yields no tokens. It is used as To for
	 * non-MailEvent sends and for MailEvents that have neither To nor Cc.
	 */
	private InternetAddress [] recipientAddressList;
	/**
	 * Milliseconds slept before each send; zero or less skips the sleep.
	 */
	private long deliveryDelay = 0;
	/**
	 * Turns objects that are not MailEnvelopes into body text.
	 */
	private XSerializer serializer;
	
	private static final String RECIPIENT_LIST_DELIMITER = ";";
	
	@Override
	public void destroy() 
	{
	}

	public String getVersion() 
	{
		return Version.getVersionString();
	}
	
	
	/**
	 * Optional properties leave their field default when they are absent. Only a
	 * ServiceConfigurationException, such as a non-positive attempt count, aborts startup, with
	 * code 6065. An address that fails to parse or a runtime exception is logged, the rest of the
	 * try block is skipped, and the method still logs that initialization finished.
	 */
	public void doInit() 
		throws ServiceFrameworkException
	{
		try {
			ctx.logInfo ("Service initializing...");
			
			// Service configuration
			host = ctx.lookupStringProperty(SCOProperties.SMTP_SERVER_NAME);
			port = ctx.lookupStringProperty(SCOProperties.SMTP_SERVER_PORT);
			if (ctx.existsProperty(SCOProperties.SMTP_SERVER_USER))
				this.username = ctx.lookupStringProperty(SCOProperties.SMTP_SERVER_USER);
			if (ctx.existsProperty(SCOProperties.SMTP_SERVER_PASSWD))
				this.password = ctx.lookupPasswordProperty(SCOProperties.SMTP_SERVER_PASSWD);
			if (ctx.existsProperty(SCOProperties.SMTP_CONNECTION_TIMEOUT))
				this.connectionTimeout = ctx.lookupNumericProperty(SCOProperties.SMTP_CONNECTION_TIMEOUT).intValue();
			if (ctx.existsProperty(SCOProperties.SMTP_CONNECTION_ATTEMPTS)) {
				this.connectionAttempts = ctx.lookupNumericProperty(SCOProperties.SMTP_CONNECTION_ATTEMPTS).intValue();
				if (connectionAttempts <= 0)
					throw new ServiceConfigurationException ("Value of property '" + SCOProperties.SMTP_CONNECTION_ATTEMPTS + "' must be positive.");
			}
			if (ctx.existsProperty(SCOProperties.START_TLS_REQUIRED))
				this.startTlsRequired = ctx.lookupBooleanProperty(SCOProperties.START_TLS_REQUIRED);
			if (ctx.existsProperty(SCOProperties.SSL_REQUIRED))
				this.sslRequired = ctx.lookupBooleanProperty(SCOProperties.SSL_REQUIRED);
			
			// This property is read without an existence check. A malformed value goes to the
			// AddressException handler, as does any bad entry in the recipient list.
			this.replyToAddress = new InternetAddress(ctx.lookupStringProperty(SCOProperties.REPLY_TO_ADDRESS));
			if (ctx.existsProperty(SCOProperties.MESSAGE_SUBJECT))
				this.subject = ctx.lookupStringProperty(SCOProperties.MESSAGE_SUBJECT);
			
			// Set the recipient list.
			if (ctx.existsProperty(SCOProperties.RECIPIENTS_LIST)) {
				String recipientList = ctx.lookupStringProperty(SCOProperties.RECIPIENTS_LIST);
				if (recipientList != null) {
					// Splits on ';' only. StringTokenizer drops empty tokens between adjacent
					// delimiters, so "a@x;;b@y" gives two addresses.
					StringTokenizer tokenizer = new StringTokenizer(recipientList, RECIPIENT_LIST_DELIMITER);	
					ArrayList<InternetAddress> recipients = new ArrayList<InternetAddress>();
					while (tokenizer.hasMoreTokens())
						recipients.add(new InternetAddress(tokenizer.nextToken()));
					
					if (recipients.size() > 0) {
						// The array is created only when at least one address was parsed.
						this.recipientAddressList = new InternetAddress[recipients.size()];
						this.recipientAddressList = recipients.toArray(recipientAddressList);
					}	
				}
			}
			
			if (ctx.existsProperty(SCOProperties.MAIL_DELIVERY_DELAY))
				this.deliveryDelay = ctx.lookupNumericProperty(SCOProperties.MAIL_DELIVERY_DELAY);
			
			if (ctx.existsProperty(SCOProperties.MAIL_SEND_TIMEOUT_SECONDS))
				this.mailSendTimeoutSeconds = ctx.lookupNumericProperty(SCOProperties.MAIL_SEND_TIMEOUT_SECONDS).intValue();
			
			if (ctx.existsProperty(SCOProperties.MAIL_SEND_RETRIES))
				this.mailSendRetries = ctx.lookupNumericProperty(SCOProperties.MAIL_SEND_RETRIES).intValue();
			
			ctx.logInfo ("mail.send.timeout.seconds: " + this.mailSendTimeoutSeconds + " seconds");
			ctx.logInfo ("mail.send.retries: " + this.mailSendRetries);
			
			RuntimeContext rtCtx = RuntimeContext.getInstance(); 
			// The client interface exception is added only when the runtime has that prototype and
			// the configuration does not list it yet, so initializing again does not add it twice.
			if (rtCtx.getDatagramPrototypeFactory().existsPrototype("exception.cli.Interface")) {
				if (!ctx.getServiceConfiguration().existsException("exception.cli.Interface"))
					ctx.getServiceConfiguration().addException("exception.cli.Interface");
			}
			
			// Needed by setMessageContent for any object that is not a MailEnvelope.
			serializer = this.context.getXSerializerFactory().getDefaultSerializer();
		}
		catch (AddressException ae) {
			ctx.logError ("Unable to resolve address: " + ae.getMessage());
		}
		catch (ServiceConfigurationException sce) {
			ctx.logError ("Service initialization error: " + sce.getMessage());
			throw new ServiceFrameworkException (6065, sce);
		}
		catch (RuntimeException re) {
			ctx.logError ("Service initialization error: " + re.getMessage());
		}
		
		ctx.logInfo ("Service initialized.");
	}
	
	
	/**
	 * Accepts any object. A MailEvent is filled from its own fields, while anything else uses the
	 * configured recipients and subject.
	 */
	public void sendMail (Object event)
		throws Exception
	{
		doSendMail (event);
	}
	
	/**
	 * This is the handler bound in generateSco. Any other datagram is rejected with code 6108
	 * before any delay or send takes place.
	 */
	public void sendMailFromEvent (ImmutableEventDatagram event)
        throws Exception
    {
        if (!(event instanceof MailEvent))
            throw new ServiceFrameworkException (6108, "Unsupported event received. Ignored.");
        
        doSendMail (event);
    }
	
    private void doSendMail(Object event) 
            throws Exception {

        ctx.logDebug ("Sending new mail...");

        // The sleep blocks the calling thread and happens once per send, not once per retry.
        if (deliveryDelay > 0) {
            ctx.logDebug ("Delay before sending: " + deliveryDelay + "ms.");
            Utils.sleep(deliveryDelay);
        }
        
        // Send with timeout control and retries.
        doSendMailWithRetries(event, 0);
    }

    /**
     * Sends mail with timeout control, retrying when the send times out.
     */
    private void doSendMailWithRetries(final Object event, int executedRetries) throws Exception {
        
        // Reached after the last allowed attempt has timed out, or at once when the retry setting
        // is zero or negative. A client exception is raised instead of thrown, so the caller
        // returns normally.
        if (executedRetries >= mailSendRetries) {
            String errorMsg = "Max attempts " + executedRetries + "/" + mailSendRetries + " for mail send reached!";
            ctx.logError(errorMsg);
            ClientException ce = new ClientException(1036, errorMsg, Severity.SEVERE);
            raiseClientException(ce);
            return;
        }
        
        boolean needRetry = false;
        // The counter is raised before the attempt runs, so the first timeout is reported as
        // "Retry: 1/3".
        executedRetries++;
        // A fresh executor for each attempt lets a hung worker be interrupted and left behind
        // while the next attempt starts on a new thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            /** Calls mail send method */
            class MailSenderCallable implements Callable<Object> 
            {
                public Object call() throws Exception 
                {
                    // Saved so that finally can put the thread's own loader back.
                    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        // Lookups that use the thread context class loader, such as those made by
                        // mail and activation code, then go through the runtime's class loader
                        // chain.
                        Thread.currentThread().setContextClassLoader(RuntimeContext.getInstance().getSystemClassLoaderChain());

                        // Whether to authenticate depends on the username alone; the password may
                        // still be empty.
                        boolean needAuthentication = username != null && !username.isEmpty();
                        Session session = createSession(needAuthentication);
                        
                        // Registers content handlers for these MIME types on the shared default
                        // command map at every attempt, so setContent can find a handler for them.
                        // The cast assumes the default map is a MailcapCommandMap.
                        MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
                        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                        mc.addMailcap("message/rfc822;; x-java-content-" +
                                "handler=com.sun.mail.handlers.message_rfc822");
                        
                        // Create a new message.
                        Message message = new MimeMessage (session);
                        if (event instanceof MailEvent)				// Sending out MailEvent
                            fillMessageFromEvent (message, (MailEvent)event);
                        else										// Sending out non-MailEvent object
                            fillMessageFromObject (message, event);
                        
                        // Send the message.
                        sendMessage (session, message, needAuthentication);                        
                        // getAllRecipients reflects To and Cc as set by the fill methods.
                        ctx.logDebug ("Mail successfully sent to recipients: " + 
                                Arrays.stream(message.getAllRecipients()).map(String::valueOf).collect(Collectors.joining(", ", "", ".")));
                    }
                    catch (Exception ee) {
                        // Every failure is wrapped with code 6108 and reaches the caller through
                        // the ExecutionException branch below. Such failures are not retried.
                        ctx.logError (ee.getMessage());
                        throw new ServiceFrameworkException (6108, "Sending mail failed.", ee, Severity.SEVERE);
                    } finally {
                        Thread.currentThread().setContextClassLoader(contextClassLoader);
                    }
                                        
                    return null;
                }
            }
            
            
            Future<Object> future = executor.submit(new MailSenderCallable());

            try {
                // Only a timeout leads to a retry. An ExecutionException passes the worker's own
                // exception up unchanged, and an interrupt ends this attempt without a retry.
                future.get(mailSendTimeoutSeconds, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                //throw cause exceptions wrapped to ExecutionException
                throw ((Exception)e.getCause());
            } catch (InterruptedException e) {
                ;//just send processing interrupted
            } catch (TimeoutException e) {
                try {
                    // cancel(true) interrupts the worker. A failure to cancel is only traced, so
                    // the timeout report and the retry still happen.
                    future.cancel(true);
                } catch (Exception ce) {
                    Trace.logError(this, "Failed to cancel send task.");
                    Trace.logException(this, ce, true);
                }
                String errorMsg = "Sending of mail is timed out. " +
                        "Timeout: " + mailSendTimeoutSeconds + " seconds. " +
                        "Retry: " + executedRetries + "/" + mailSendRetries + ".";
                
                ctx.logError(errorMsg);
                // Each timed-out attempt raises its own client exception. With 3 allowed attempts
                // that all time out, three are raised here and one more when the limit is reached,
                // four in all.
                ClientException ce = new ClientException(1036, errorMsg, Severity.SEVERE);
                raiseClientException(ce);
                
                needRetry = true;
            }
                    
        } finally {
            try {
                // shutdown refuses new tasks, and shutdownNow interrupts a worker that is still
                // running. Errors are only traced so they cannot replace an exception already on
                // its way out.
                executor.shutdown();
                executor.shutdownNow();
            }
            catch (Throwable th) {
                Trace.logException(this, th, true);
            }
        }
        
        // The retry starts after this executor has been shut down, and the recursion depth is
        // bounded by the retry setting.
        if (needRetry) {
            //retry to send mail with incremented executedRetries
            doSendMailWithRetries(event, executedRetries);
        }
    }

    /**
     * Tags the exception with the SMTP connection name and hands it to the framework. A dispatch
     * failure is logged and swallowed so that the timeout handling can go on.
     */
    private void raiseClientException(ClientException ce) {
        try {
            ce.setConnectionName("SMTP");
            ctx.raiseException(ce);
        } catch (Exception e1) {
            ctx.logError("Event dispatch exception: " + e1.getMessage() + " for SQL Error: " + ce.getErrorMessage());
        }
    }
	
	
	/**
	 * Builds a new Session for each attempt from the current fields. Session.getInstance returns
	 * an unshared session on every call.
	 */
	private Session createSession(boolean needAuthentication) 
	{
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail." + (sslRequired? "smtps":"smtp") + ".host", host);
		properties.put("mail." + (sslRequired? "smtps":"smtp") + ".port", port);
		// Host, port, auth flag and timeout go under the "smtps" prefix when SSL is on, matching
		// the "smtps" transport chosen in connect.
		properties.put("mail." + (sslRequired? "smtps":"smtp") + ".auth", Boolean.toString(needAuthentication));
		// Converts seconds to the milliseconds JavaMail expects, so the default 30 becomes 30000.
		properties.put("mail." + (sslRequired? "smtps":"smtp") + ".connectiontimeout", (connectionTimeout * 1000));
		// STARTTLS is enabled under the smtp prefix only.
		if (startTlsRequired) 
			properties.put("mail.smtp.starttls.enable","true");
		if (sslRequired) {
			// An empty port under SSL falls back to 465. Because the value is written back to the
			// field, later sessions also use 465.
			if (port.isEmpty())
				port = "465";
			properties.put("mail.smtps.port", port);
	        properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	        properties.put("mail.smtp.socketFactory.port", port);
	    }
		
		// The authenticator hands over the configured user and password when the session asks for
		// them. Without authentication the session gets no authenticator.
		Authenticator auth = needAuthentication ? 
		    new Authenticator() {
	            protected PasswordAuthentication getPasswordAuthentication() 
	            {
	                return new PasswordAuthentication(username, password);
	            }
	        }
	      : null;
		
		return Session.getInstance (properties, auth); 
	}
	
	
	/**
	 * Always addresses the configured recipient list. A MailEnvelope may replace the configured
	 * subject when its own subject is not null.
	 */
	private void fillMessageFromObject (Message message, Object event)
		throws Exception
	{
		message.setFrom(replyToAddress);
		message.setRecipients(Message.RecipientType.TO, recipientAddressList);
		if (event instanceof MailEnvelope && ((MailEnvelope)event).getSubject() != null)
			message.setSubject(((MailEnvelope)event).getSubject());
		else
			message.setSubject(subject);
		setMessageContent(message, event);
		// saveChanges makes the message update its headers to match the content set above.
		message.saveChanges();
	}

	/**
	 * Addresses from the event replace the configured list: To and Cc come from the event, and the
	 * configured list becomes To only when both are null or empty. An event with Cc only is
	 * therefore sent with no To header.
	 */
	private void fillMessageFromEvent (Message message, MailEvent mailEvent)
		throws Exception
	{
		//from
        message.setFrom(replyToAddress);

        //recipientAddressList
        boolean needRecipients = true;
        if(mailEvent.getTo() != null && !mailEvent.getTo().isEmpty()){
            InternetAddress[] toAddresses = new InternetAddress[mailEvent.getTo().size()];
            for (int i = 0; i < toAddresses.length; i++) {
                // Each address is parsed on its own, and one malformed entry fails the whole send
                // through the worker's 6108 wrapper.
                toAddresses [i] = new InternetAddress(mailEvent.getTo().get(i));
            }
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            needRecipients = false;
        }
        if(mailEvent.getCc() != null && !mailEvent.getCc().isEmpty()){
            InternetAddress[] ccAddresses = new InternetAddress[mailEvent.getCc().size()];
            for (int i = 0; i < ccAddresses.length; i++) {
                ccAddresses [i] = new InternetAddress(mailEvent.getCc().get(i));
            }
            message.setRecipients(Message.RecipientType.CC, ccAddresses);
            needRecipients = false;
        }
        if(needRecipients){
            message.setRecipients(Message.RecipientType.TO, recipientAddressList);
        }
        
        //subject
        if (mailEvent.getSubject() != null) {
            message.setSubject(mailEvent.getSubject());
        } else {
            message.setSubject(subject);
        }
        
        //body
        if (mailEvent.getAttachmentsCount() != 0) {
            Multipart multipart = new MimeMultipart ("related");
            
            MimeBodyPart messagePart = new MimeBodyPart();
            setMessageContent(messagePart, mailEvent.getBody(), mailEvent.getContentType());
            multipart.addBodyPart(messagePart);
            for (int i = 0; i < mailEvent.getAttachmentsCount(); i++) {
                MailEvent.MailAttachment ma = mailEvent.getAttachment(i);
                // An incomplete attachment is logged and skipped instead of failing the send. If
                // every attachment is skipped, the mail is still sent as a multipart holding only
                // the body.
                if (ma == null) {
                    ctx.logError("Attachment is null, index: " + i);
                    continue;
                }
                if (ma.getName() == null) {
                    ctx.logError("Attachment name is null, index: " + i);
                    continue;
                }
                if (ma.getData() == null) {
                    ctx.logError("Attachment data is null, index: " + i);
                    continue;
                }
                MimeBodyPart mbp = new MimeBodyPart();
                // The bytes stay in memory. A null MIME type makes the data source guess the type
                // from the attachment name.
                mbp.setDataHandler(new DataHandler(new AttachmentFileDataSource(ma.getName(), 
                        ma.getData(), ma.getMimeType())));
                mbp.setFileName(ma.getName());
                if(ma.getContentId() != null) {
                    mbp.setHeader("Content-ID", ma.getContentId());
                }
                multipart.addBodyPart(mbp);
            }
            message.setContent(multipart);
        } else {
            // Without attachments the body is set directly, with text/plain used when the content
            // type is null.
            setMessageContent(message, mailEvent.getBody(), mailEvent.getContentType());
        }
	    message.saveChanges();        
    }
	
	/**
	 * A MailEnvelope supplies its body and content type as they are. Any other object is
	 * serialized and sent as text/plain.
	 */
	private void setMessageContent (Message message, Object event)
		throws Exception
	{
		String contentString;
		String contentType = "text/plain";
		
		// Retrieve content and content type either from MailEnvelope or a serialized object.
		if (event instanceof MailEnvelope) {
			MailEnvelope envelope = (MailEnvelope)event;
			contentString = envelope.getBody();
			contentType = envelope.getContentType();
		}
		else {
			contentString = serializer.serialize(event); 
		}
		
		// Set content and content type
		message.setContent (contentString, contentType);
	}

	/**
	 * Works for a whole Message or for a single body part, and a null content type becomes
	 * text/plain.
	 */
	private void setMessageContent (Part message, String content, String contentType)
			throws Exception
		{
	        if (contentType == null) {
	            contentType = "text/plain";
	        }
			message.setContent (content, contentType);
		}
	
	
	/**
	 * Sends to every recipient the message holds, and closes the transport in finally whether or
	 * not sending worked. On failure the message content is logged before the original exception
	 * is rethrown.
	 */
	private void sendMessage (Session session, Message message, boolean needAuthentication)
		throws Exception
	{	
		Transport transport = null;
		
		try {
			// Establish connection to a SMTP server
			transport = connect (session, needAuthentication);
	        transport.sendMessage (message, message.getAllRecipients());	   
		}
		catch (Exception e) {
		    ctx.logError("Mail content: " + message.getContent());
	        throw e;
		} finally {
            if (transport != null) {
                transport.close();
            }
        }
	}
	
	
	/**
	 * Tries up to connectionAttempts times. With 3, the failures of the first two attempts are
	 * logged at debug level and the third is rethrown. doInit rejects a non-positive count
	 * whenever the property is set.
	 */
	private Transport connect (Session session, boolean needAuthentication)
		throws Exception
	{			
		int attemptCounter = 0;
		
		// Create transport.
	    Transport transport = sslRequired ? session.getTransport("smtps") : session.getTransport(); 
	    
	    // Connect and authenticate to server.
	    while (attemptCounter < connectionAttempts) {
	    	ctx.logDebug("Connecting to SMTP server (attempt #" + (attemptCounter + 1) + ")...");
	    	try {
	    		doConnect (transport, needAuthentication);  // If no exception is thrown session is connected to server.   			    	
	    		break;   			
	    	}
	    	catch (Exception e) {
	    		// If number of attempts is exhausted then exception is re-thrown.
	    		if (attemptCounter == connectionAttempts - 1) throw e;
	    		ctx.logDebug(e.toString());
	    	}
	    	attemptCounter++;
	    }
	    
		// Catches a loop that ended with no exception while the transport is still not connected.
		if (!transport.isConnected())
			throw new ServiceFrameworkException (6108, "Connection to SMTP server failed.");
		ctx.logDebug("Connection with SMTP server established.");
		
		return transport;
	}
	
	
	/**
	 * Attempts and establishes single session with SMTP server.
	 */
	private void doConnect (Transport transport, boolean needAuthentication) 
			throws Exception
	{
		try {			
			// With authentication, the host and credentials are passed explicitly. Otherwise
			// connect() takes the host and port from the session properties.
			if (needAuthentication) 
				transport.connect(host, username, password);							   	
			else
				transport.connect();  			
			return;
		}
		catch (Exception e) {
			// Every connect error is wrapped with code 6108, so connect handles all of them the
			// same way when it retries or rethrows.
			throw new ServiceFrameworkException (6108, "Connection to SMTP server failed.", e);
		}
	}
	

	/**
	 * The build and version numbers come from the Version class of this package.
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
	
	
	/**
	 * Creates and returns service configuration object programmatically
	 */
	public static ServiceConfigurationObject generateSco() 
		throws Exception
	{
		RuntimeContext.getInstance();
		// Registers MailEvent under the prototype name from which the handler's request event is
		// created below.
		SDOUtils.addEventPrototype("MailEvent", "event.mail.prototype");
		
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration (
				RuntimeContext.getInstance(), "prototype", "MailSender", false);
		sco.setServiceClassName (MailSender.class.getName());
		sco.setServiceDescription ("Sends out e-mail with the content from incoming MailEvent.");
		sco.setServiceDisplayName ("E-mail Sender");					
		sco.setInvokeMode (InvokeMode.ASYNC);			
		
		// Create event handler
		EventHandler handler = new EventHandler (sco, "sendMailFromEvent", "SendMailHandler");		
		// Create and bind to prototype of MailEvent
		EventDatagram prototype = EventDatagramFactory.getInstance().createEvent ("event.mail.prototype");
		// Binding to the MailEvent prototype routes matching events to sendMailFromEvent.
		handler.bindRequestEvent (prototype);		
		sco.addEventHandler(handler);
			
		//Add service configuration properties
		ServiceConfigurationProperty property = sco.createProperty (SCOProperties.SMTP_SERVER_NAME, ServicePropertyType.STRING, null);
		property.setLabel("SMTP Server Name");
		property.setDescription("Specifies STMP server name.");
		property.setValue("");
		// Server name and reply-to address are the only properties marked required. doInit reads
		// both, along with the port, without an existence check.
		property.setRequired (true);
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.SMTP_SERVER_PORT, ServicePropertyType.STRING, null);
		property.setLabel ("SMTP Server Port");
		property.setDescription ("Specifies STMP server port number.");
		property.setValue("25");
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.SMTP_SERVER_USER, ServicePropertyType.STRING, null);
		property.setLabel ("SMTP Server User");
		property.setDescription ("Specifies STMP server user.");
		property.setValue("");
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.SMTP_SERVER_PASSWD, ServicePropertyType.PASSWORD, null);
		property.setValue(new PasswordPropertyValue("password goes here"));
		property.setLabel ("SMTP Server Password");
		property.setDescription ("Specifies password for SMTP server user.");
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.SMTP_CONNECTION_TIMEOUT, ServicePropertyType.NUMERIC, null);
		property.setLabel ("SMTP Connection Timeout");
		property.setDescription("Timeout (in seconds) for connection to SMTP server. Non-positive value means system-dependent timeout."); 
		property.setValue(DEFAULT_CONNECTION_TIMEOUT);
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.SMTP_CONNECTION_ATTEMPTS, ServicePropertyType.NUMERIC, null);
		property.setLabel("SMTP Connection Timeout");
		property.setDescription ("Number of attempts for connection to SMTP server. Value must be positive.");
		property.setValue(DEFAULT_CONNECTION_ATTEMPTS);
		sco.addProperty(property);
				
		property = sco.createProperty (SCOProperties.START_TLS_REQUIRED, ServicePropertyType.BOOLEAN, null);
		property.setLabel ("Start TLS Required");
		property.setDescription ("Specifies whether mail server uses TLS protocol.");
		// This declared default turns STARTTLS on, whereas the field stays false when the property
		// is absent.
		property.setValue(true);
		sco.addProperty(property);

		property = sco.createProperty (SCOProperties.SSL_REQUIRED, ServicePropertyType.BOOLEAN, null);
		property.setLabel ("SSL Required");
		property.setDescription ("Specifies whether mail server uses secure SMTPS protocol.");
		property.setValue(false);
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.REPLY_TO_ADDRESS, ServicePropertyType.STRING, null);
		property.setLabel ("Reply TO");
		property.setDescription ("Specifies ReplyTo address.");
		property.setValue("");
		property.setRequired(true);
		sco.addProperty(property);
		
		property = sco.createProperty (SCOProperties.MAIL_SEND_TIMEOUT_SECONDS, ServicePropertyType.NUMERIC, null);
        property.setLabel ("Mail Send Timeout");
        property.setDescription ("Specified timeout in seconds for mail sending. Once timeout is expired mail " 
        + "sending thread is finished.");
        property.setValue(DEFAULT_MAIL_SEND_TIMEOUT_SECONDS);
        property.setRequired(false);
        sco.addProperty(property);
        
        property = sco.createProperty (SCOProperties.RECIPIENTS_LIST, ServicePropertyType.STRING, null);
        property.setLabel ("Recipients List");
        property.setDescription ("Specifies recipient addresses separated by ';', used when a MailEvent has no To or Cc and by sendMail.");
        property.setValue("");
        sco.addProperty(property);

        property = sco.createProperty (SCOProperties.MESSAGE_SUBJECT, ServicePropertyType.STRING, null);
        property.setLabel ("Message Subject");
        property.setDescription ("Specifies the subject used when the mail carries none.");
        property.setValue("");
        sco.addProperty(property);

        property = sco.createProperty (SCOProperties.MAIL_DELIVERY_DELAY, ServicePropertyType.NUMERIC, null);
        property.setLabel ("Mail Delivery Delay");
        property.setDescription ("Specifies a delay in milliseconds before each mail is sent.");
        // Zero means doSendMail does not sleep.
        property.setValue(0);
        sco.addProperty(property);

        property = sco.createProperty (SCOProperties.MAIL_SEND_RETRIES, ServicePropertyType.NUMERIC, null);
        property.setLabel ("Mail Send Retries");
        property.setDescription ("Specified number of retries for attempts finished with timeout.");
        // Counts total attempts after timeouts, as doSendMailWithRetries applies it.
        property.setValue(DEFAULT_MAIL_SEND_RETRIES);
        property.setRequired(false);
        sco.addProperty(property);

		return sco;
	}
}
