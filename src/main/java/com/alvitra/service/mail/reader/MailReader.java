/*
 * Watches an IMAPS inbox, raises a MailEvent for each new message and, when a MailIndex is
 * configured, archives the message and its attachments into dataspace tables. doInit reads the
 * configuration, connects, opens INBOX read-only and loads the last processed UID from this
 * service's row in an SDS collection; that stored UID is the cursor every reading path reads and
 * advances. start launches a recovery thread that replays older messages by count, by time, from
 * the last UID or completely, while the recovery flag keeps doRepeatableServiceLogic idle;
 * afterwards each polling pass fetches from the UID after the cursor. Batch fetching splits
 * message ranges into runs by count and size, downloads each run with one UID range command, skips
 * black-listed senders and hands each message to handleMessage, which raises the event before
 * archiving. generateSco builds the service's configuration prototype.
 */
package com.alvitra.service.mail.reader;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.MailIndex;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation;
import com.alvitra.service.mail.tools.EmailSignature;
import com.alvitra.service.mail.tools.EmailSplitter;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.slex.file.SLFileSessionContext;
import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingException;

/**
 * Recovery runs on its own thread, started in start, and works on the same store, folder and
 * lastUID as doRepeatableServiceLogic; the recovery field keeps the polling body idle until that
 * thread has finished, so polling begins only after recovery.
 */
@UserDefinedServiceDSLProviderAnnotation ( clazz = MailReaderDSLProvider.class )
public class MailReader extends AbstractDaemonService {
    
    // Seconds; createSession multiplies it by 1000 for mail.smtp.connectiontimeout, which takes
    // milliseconds, so the default 30 becomes 30000.
    private final static int DEFAULT_CONNECTION_TIMEOUT = 30; //seconds

    /** SMTP/S start TLS required flag. */
    private boolean startTlsRequired = false;

    /** SMTP/S SSL required flag. */
    private boolean sslRequired = false;

    /** SMTP/S connection timeout in seconds. */
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /** Polling interval in seconds. */
    private int pollingInterval = 10; //seconds
    
    /** SDS collection */
    private DataspaceAccessor sdsAccessor = null;
    // Name of the SDS table holding one Property/Value row per service instance; the update and
    // insert statements in storeLastUID spell MAIL_READER out instead of using this field, so both
    // must change together.
    private String sdsCollectionName = "MAIL_READER";
    
    // Archive settings found by initArchiveDataspace; null when mail.index is absent or the lookup
    // finds nothing, and both insert methods then return without writing.
    private MailIndex mailIndex = null;
    // Accessor to the archive tablespace, set only once that dataspace exists; COMPLETE recovery
    // truncates and reindexes through it only when it is non-null.
    private DataspaceAccessor archiveAccessor = null;
    
    // Domain constraint listing black-listed senders; fetchMessages matches it against the
    // lowercased first From address and skips hits. Null lets every sender through.
    private DomainConstraintReference blackListDomain = null;
    
    // Reads configuration, then opens the store and INBOX before any SDS work: the service
    // collection is checked, lastUID is loaded, and only then is the folder accepted as an IMAP
    // folder. Optional properties keep their field defaults when absent, and any failure is logged
    // and rethrown as ServiceFrameworkException 6065.
    @Override
    protected void doInit() throws ServiceFrameworkException {
        try {
            ctx.logInfo("Service initializing...");

            // Despite the smtp prefix, host, user and password are what initStoreFolder passes to
            // the IMAPS store; port reaches only the SMTP entries of the session properties.
            host = ctx.lookupStringProperty("smtp.server.name");
            port = ctx.lookupStringProperty("smtp.server.port");
            username = ctx.lookupStringProperty("smtp.server.user");
            password = ctx.lookupPasswordProperty("smtp.server.passwd");
            // An empty id makes raiseMailEvent return without raising anything.
            newMailEventId = ctx.lookupStringProperty("new.mail.eventid");

            if ( ctx.existsProperty( "mail.polling.interval" ) ) {
                pollingInterval = ctx.lookupNumericProperty("mail.polling.interval").intValue();
            }

            if ( ctx.existsProperty( "smtp.connection.timeout" ) ) {
                connectionTimeout = ctx.lookupNumericProperty("smtp.connection.timeout").intValue();
            }

            if ( ctx.existsProperty( "start.tls.required" ) ) {
                startTlsRequired = ctx.lookupBooleanProperty("start.tls.required");
            }

            if ( ctx.existsProperty( "ssl.required" ) ) {
                sslRequired = ctx.lookupBooleanProperty("ssl.required");
            }

            if ( ctx.existsProperty( "startup.recovery.enabled" ) ) {
                recoveryEnabled = ctx.lookupBooleanProperty("startup.recovery.enabled");
            }

            // Matching ignores case; a value that matches none of the four names leaves
            // recoveryType at its default MESSAGE.
            if ( ctx.existsProperty( "startup.recovery.type" ) ) {
                if (ctx.lookupStringProperty("startup.recovery.type").equalsIgnoreCase("MESSAGE")) {
                    recoveryType = MailBoxRecoveryType.MESSAGE;
                }
                if (ctx.lookupStringProperty("startup.recovery.type").equalsIgnoreCase("TIME")) {
                    recoveryType = MailBoxRecoveryType.TIME;
                }
                if (ctx.lookupStringProperty("startup.recovery.type").equalsIgnoreCase("LAST_MESSAGE")) {
                    recoveryType = MailBoxRecoveryType.LAST_MESSAGE;
                }
                if (ctx.lookupStringProperty("startup.recovery.type").equalsIgnoreCase("COMPLETE")) {
                    recoveryType = MailBoxRecoveryType.COMPLETE;
                }
            }

            // A message count for MESSAGE and a number of minutes for TIME; LAST_MESSAGE and
            // COMPLETE do not read it.
            if ( ctx.existsProperty( "startup.recovery.depth" ) ) {
                recoveryDepth = ctx.lookupNumericProperty("startup.recovery.depth");
            }

            // Megabytes; the inner fetchMessages turns it into the byte limit of one run (100 →
            // 104,857,600).
            if ( ctx.existsProperty( "startup.recovery.fetch.size" ) ) {
                recoveryFetchSize = ctx.lookupNumericProperty("startup.recovery.fetch.size");
            }

            // Messages per batch: fetchMessages spans this many message numbers from the first one
            // it fetches.
            if ( ctx.existsProperty( "startup.recovery.step" ) ) {
                recoveryStep = ctx.lookupNumericProperty("startup.recovery.step");
            }

            // The black list is optional: an unknown domain name is only logged, which leaves
            // blackListDomain null and no sender filtered.
            if ( ctx.existsProperty( "emails.black.list.domain" ) ) {
                String blackListDomainName = ctx.lookupStringProperty("emails.black.list.domain");
                Moderator moderator = ctx.getModerator();
                blackListDomain = moderator.lookupDomainConstraint(blackListDomainName);
                if (blackListDomain == null) {
                    blackListDomain = moderator.lookupDomainConstraint(blackListDomainName);
                }
                if (blackListDomain == null) {
                    ctx.logError("There is not black list domain with name: '" + blackListDomainName + "'");
                } else {
                    ctx.logInfo("Black List has been loaded: " + blackListDomain.listStringValues());
                }
            }

            // Connection comes first, so a wrong server or wrong credentials fail initialization
            // before any SDS table is touched.
            emailSession = createSession();
            // Only the imaps store is used for reading; the mail.smtp entries in the session do
            // not configure it.
            emailStore = emailSession.getStore("imaps");
            Folder emailFolder = initStoreFolder(emailStore);

            // Must precede getLastUID, which queries the collection through the sdsAccessor opened
            // here.
            checkServiceCollection();

            ctx.logInfo("Initialize LastUID...");
            // lastUID is still 0 here, so getLastUID reads the stored row; without a row it stays
            // 0, meaning nothing has been processed yet.
            lastUID = getLastUID();
            ctx.logInfo("Initialized LastUID is " + lastUID + ".");

            // Fails, after closing the store, when INBOX is not an IMAPFolder, because the UID
            // lookups and doCommand calls need that implementation.
            initImapEmailFolder(emailFolder);
            
            if (ctx.existsProperty("mail.index")) {
                // archiveEnabled stays false when mail.index is absent or initArchiveDataspace
                // finds no reference context or no MailIndex object; archiveMessage then returns
                // right after its class loader and handler setup.
                archiveEnabled = initArchiveDataspace();
            }

            if ( ctx.existsProperty( "dataspace.name" ) ) {
                dataspaceName = ctx.lookupStringProperty( "dataspace.name" );
            }

            if ( ctx.existsProperty( "message.last.only" ) ) {
                lastMessageOnly = ctx.lookupBooleanProperty("message.last.only");
            }         

            if ( ctx.existsProperty( "message.exclude.signature" ) ) {
                excludeSignature = ctx.lookupBooleanProperty("message.exclude.signature");
            }                        
            
        } catch(Exception ex) {
            // Every failure in this method, including a property of the wrong type, ends here and
            // is rethrown with code 6065.
            ctx.logError("Service initialization error: " + Utils.formatException(ex, "\n"));
            throw new ServiceFrameworkException(6065, ex);
        }
    }

    // Starts the base service first, then the single recovery thread. The thread clears recovery
    // in its finally block, so polling resumes whether recovery succeeds, fails or is interrupted.
    public void start() throws ServiceFrameworkException {
        super.start();
        
        String threadName = ctx.getName() + "_msgrecovery";
        recoveryThread = new Thread(new Runnable(){
            public void run() {
                // The thread's own loader is saved and put back in finally, because the activation
                // framework resolves the handler classes below through the context class loader.
                ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(RuntimeContext.getInstance().getSystemClassLoaderChain());
                    
                    // Registers JavaMail's content handlers for text, multipart and message/rfc822
                    // in the default command map, so message content can be decoded while this
                    // thread parses and archives.
                    MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
                    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                    mc.addMailcap("message/rfc822;; x-java-content-" +
                                  "handler=com.sun.mail.handlers.message_rfc822");                
                    
                    // Set before any work; doRepeatableServiceLogic checks it and does nothing but
                    // sleep while it is true.
                    recovery = true;
                    recoveryMessages();
                } catch (Exception ex) {
                    // Recovery failures, including the ServiceFrameworkException from
                    // recoveryMessages, are only logged here; the service keeps running and
                    // polling takes over once the flag is cleared.
                    ctx.logError("Service initialization error: " + Utils.formatException(ex, "\n"));
                } finally {
                    Thread.currentThread().setContextClassLoader(contextClassLoader);
                    recovery = false;
                }
            }
        }, threadName);
        recoveryThread.start();
    }

    // Sets the interrupt flag first; the recovery loops test it at the top of each attempt and
    // return, so a fetch already under way is not cut short. The SDS accessor and the store are
    // closed before the base class is destroyed.
    public void destroy() throws ServiceFrameworkException {
        interruptRecoveryThread = true;
        if(sdsAccessor != null) {
            sdsAccessor.close();
            sdsAccessor = null;
        }
        
        if (emailStore != null && emailStore.isConnected()) {
            try {
                emailStore.close();
            } catch (Exception ex) {
                ctx.logError("Cannot close Email Store: " + Utils.formatException(ex, "\n"));
            }
        }
        
        super.destroy();
    }
    
    // Describe-service getters like this one return text and turn any failure, such as a closed
    // folder, into n/a instead of throwing.
    public String getMessageCount() {
        try {
            return Long.toString(imapEmailFolder.getMessageCount());
        } catch (Exception ex) {
            ctx.logError("Describe Service error: " + Utils.formatException(ex, "\n"));            
            return "n/a";
        }
    }

    // UID of the highest-numbered message; 0 for an empty folder.
    public long getLastMessageUIDValue() throws MessagingException {
        return imapEmailFolder.getMessageCount() == 0 ? 0 : imapEmailFolder.getUID(imapEmailFolder.getMessage(imapEmailFolder.getMessageCount()));
    }
    
    public String getLastMessageUID() {
        try {
            return Long.toString(getLastMessageUIDValue());
        } catch (Exception ex) {
            ctx.logError("Describe Service error: " + Utils.formatException(ex, "\n"));            
            return "n/a";
        }
    }
    
    // Reports the cached cursor, which is 0 until a UID has been stored or loaded.
    public String getLastProcessedUID() {
        try{
                return Long.toString(lastUID);
            } catch ( Exception ex ) {
                ctx.logError( "Describe Service error: " + Utils.formatException( ex, "\n" ));            
                return "n/a";
        }
    }
    
    public String getLastProcessedMessageNum() {
        try{
                // getMessageByUID gives null when no message has that UID, and the resulting
                // NullPointerException is reported as n/a.
                return Long.toString(imapEmailFolder.getMessageByUID(lastUID).getMessageNumber());
            } catch ( Exception ex ) {
                ctx.logError( "Describe Service error: " + Utils.formatException( ex, "\n" ));            
                return "n/a";
        }
    }
    
    // Builds a Session whose store protocol is imaps; the SMTP entries configure sending in the
    // same session and are not read by the IMAPS store. An Authenticator is attached only when a
    // user name is set.
    private Session createSession(){
        Properties properties = new Properties();
        
        // server setting
        properties.setProperty("mail.store.protocol", "imaps");
        // Allows up to ten pooled IMAP connections for the store's folders; partial fetch off
        // makes message content arrive in one piece rather than in fetch-size chunks.
        properties.setProperty("mail.imaps.connectionpoolsize", "10");
        properties.setProperty("mail.imaps.partialfetch", "false");
        
        // SMTP for sending email
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", this.host);
        properties.put("mail.smtp.port", this.port);
        
        properties.put("mail.debug", "false");
        boolean needAuthentication = (this.username != null && !this.username.isEmpty());
        // The auth key follows the SSL flag, mail.smtps.auth with SSL and mail.smtp.auth without,
        // and it is true only for a non-empty user.
        properties.put("mail." + (sslRequired ? "smtps" : "smtp") + ".auth", Boolean.toString(needAuthentication));
        // Put as an Integer of milliseconds: 30 seconds gives 30000.
        properties.put("mail.smtp.connectiontimeout", this.connectionTimeout * 1000);
                
        if (this.startTlsRequired) {
            properties.put("mail.smtp.starttls.enable","true");
        }

        // With SSL, SMTP connections use SSLSocketFactory with socket factory port 465; an empty
        // port field is also set to 465.
        if (this.sslRequired) {
            if(this.port.isEmpty()) port = "465";
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.socketFactory.port", "465");
        }        
        
        // creates a new session with an authenticator
        return Session.getInstance(properties, 
            (needAuthentication) ? new Authenticator() {
                    // Called by JavaMail when a connection needs credentials; it hands back the
                    // configured user and password.
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                } : 
                null);
    }
    
    // Connects only when the store is not connected, so the reconnect paths can call it on the
    // existing store; callers pass the returned folder to initImapEmailFolder to make it current.
    private Folder initStoreFolder(Store emailStore) throws MessagingException {
        if(!emailStore.isConnected()) {
            emailStore.connect(host, username, password);
        }
        
        // opens the inbox folder
        Folder emailFolder = emailStore.getFolder("INBOX");
        // Opened read-only; this class only reads messages, UIDs and sizes from it.
        emailFolder.open(Folder.READ_ONLY);        
        
        return emailFolder;
    }
           
    // Prepares archiving from the mail.index object property and reports whether it is usable. It
    // returns false, having created nothing, when the MailIndex reference context is missing or
    // the named object is not found; otherwise it creates whatever is missing among the
    // tablespace, archive table, text index and attachments table, and leaves archiveAccessor
    // open.
    private boolean initArchiveDataspace() throws DataspaceManagerException, 
                                                  FabricComponentAccessorException, 
                                                  DataspaceComponentException, 
                                                  ServiceConfigurationException, NamingException,
                                                  RepositoryAccessorException, RepositoryException, RuntimeException {
        ctx.logInfo("Load Email Archiving config");
        ObjectPropertyValue opv = (ObjectPropertyValue)ctx.lookupObjectProperty("mail.index");        

        ReferenceContext refCtx = new ReferenceContext(ReferenceContext.ROOT, MailIndex.MAIL_INDEX_NAMESPACE);
        // The object lookup below needs this context, so its absence is treated as archiving being
        // off rather than as an error.
        if ( !RuntimeContext.getInstance().getRepositoryAccessor().existsReferenceContext(MailIndex.MAIL_INDEX_NAMESPACE)) {
            ctx.logInfo("Reference context '" + MailIndex.MAIL_INDEX_NAMESPACE + 
                                                 "' does not exist. Skip Archiving dataspae initialization.");
            return false;
        }
        
        mailIndex = (MailIndex)RuntimeContext.getInstance().getRepositoryAccessor().
            lookupObject(refCtx, opv.getObjectName());
        
        if(mailIndex == null) {
            ctx.logInfo("MailIndex object is null. Skip Archiving dataspae initialization.");
            return false;
        }
        
        ctx.logInfo("Initialize Archive Dataspace and Collections");

        DataspaceManager manager = RuntimeContext.getInstance().getDataspaceManager();
        if(!manager.existsDataspace(mailIndex.getDataspaceName())) {
            manager.createDataspace(DataspaceType.TSPACE, mailIndex.getDataspaceName(),
                                    EventScope.OBSERVABLE);
            ctx.logInfo("Tablespace '" + mailIndex.getDataspaceName() + "' has been created.");
        } else {
            ctx.logInfo("Tablespace '" + mailIndex.getDataspaceName() + "' already exists.");
        }
        
        archiveAccessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, mailIndex.getDataspaceName());
        archiveAccessor.setSessionContext(SLFileSessionContext.SERVER);
        
        ctx.logInfo("Create Archive Table [" + mailIndex.getArchiveCollection() + "]...");
        // MailID, built by getMailboxMessageId as user_UID, is the key; the whole .eml goes into a
        // FLOB column whose location is ./email/archive/ followed by the archive name.
        archiveAccessor.executeQuery("create persistent table if not exists [" + mailIndex.getArchiveCollection() + "] (" +
                                     "   MailID string PRIMARY KEY," +
                                     " Sender string," +
                                     " Recipients string array[]," +
                                     " Subject string," +
                                     " Message FLOB(LOCATION './email/archive/" + mailIndex.getArchiveName() + "'))");        
        ctx.logInfo("Archive Table has been created.");        

        ctx.logInfo("Create Text Index for " + mailIndex.getArchiveCollection() + "...");
        ArrayList<String> textIndexes = new ArrayList<String>();
        // A failure to list indexes is only logged; the list then stays empty and creating the
        // text index is attempted anyway.
        try {
            RowSet rs = archiveAccessor.executeQuery("list text indexes");
            rs.beforeFirst();
            while( rs.next() ) {
                textIndexes.add(rs.getString(1));
            }
        } catch(Exception ex) {
            ctx.logError("Failed to check exiting text indexes: " + Utils.formatException(ex, "\n"));
        }
        // Unlike the two tables, the text index is created only after checking the listed names.
        if(textIndexes.contains(mailIndex.getTextIndexName())) {
        	ctx.logInfo("Text Index '" + mailIndex.getTextIndexName() + "' already exists.");            
        } else {
            archiveAccessor.executeQuery("create text index [" + mailIndex.getTextIndexName() + "] on [" + 
                                         mailIndex.getArchiveCollection() + "] (Sender, Recipients, Subject, Message)");
            ctx.logInfo("Text Index has been created.");        
        }        
        
        ctx.logInfo("Create Attachments Table [" + mailIndex.getAttachmentsCollection() + "]...");
        // Attachments share the FLOB location with messages and point to their message through
        // MailID.
        archiveAccessor.executeQuery("create persistent table if not exists [" + mailIndex.getAttachmentsCollection() + "] (" +
                                     "   AttachmentID string PRIMARY KEY," +
                                     " MailID string," +
                                     " Subject string," +
                                     " Message FLOB(LOCATION './email/archive/" + mailIndex.getArchiveName() + "'))");        
        ctx.logInfo("Attachments Table has been created.");        
        
        return true;
    }
    
    // One polling pass followed by a sleep; while recovery runs it only sleeps. With the store and
    // folder open it fetches from the UID after the stored one up to the current count, batch by
    // batch; otherwise it tries to reconnect and, when that fails, sleeps reconnectInterval
    // instead of pollingInterval. Other errors are logged and raised as a SEVERE ClientException,
    // and the sleep still follows.
    protected void doRepeatableServiceLogic() {
        int waitTimeout = pollingInterval * 1000;
        try{
            if(!recovery) {
                ctx.logDebug("Check Email Folder for new messages...");        

                if (emailStore.isConnected() && imapEmailFolder.isOpen()) {
                    int msgCount = imapEmailFolder.getMessageCount();
                    // Read on every pass; once a value has been stored or loaded it comes from the
                    // lastUID cache, not from the table.
                    long storedLastUID = getLastUID();
                    // getNextMessageUID also bridges gaps: with stored UID 40 deleted and UIDs 38
                    // and 45 left, it probes 41, 42 and so on and returns 45.
                    long startUID = getNextMessageUID(storedLastUID);
                    ctx.logInfo("Messages Count: " + msgCount + "; Stored Last UID: " + storedLastUID + "; Start UID: " + startUID);
                    // A start UID not above the stored one (the stored message is the newest, or -1:
                    // none after it) means there is nothing to fetch.
                    if(startUID > storedLastUID) {
                        // Placeholder only; it is replaced by the first fetch before the loop
                        // condition is read.
                        FetchResult result = new FetchResult(startUID, 0);
                        do {
                                // Each batch covers at most recoveryStep message numbers and
                                // stores its last UID, so the next pass resumes after the last
                                // finished batch.
                                result = fetchMessages(startUID, msgCount);
                                // null: nothing at or after startUID; the loop condition ends the pass.
                                if (result != null) startUID = getNextMessageUID(result.lastFetchedUID);
                                // Re-read so messages that arrive during the pass join it; the
                                // loop ends when a batch reaches the current count. Example: count
                                // 25000, step 10000, start at message 1, and the batches end at
                                // 10000, 20000 and 25000.
                                msgCount = imapEmailFolder.getMessageCount();
                        } while (result != null && result.lastFetchedNum < msgCount) ;
                    } else {
                        ctx.logDebug("Last UID and Next UID are the same. There is end of mailbox.");
                    }
                } else {
                    // The reopened folder replaces the old one through initImapEmailFolder; a
                    // failed attempt stretches this pass's sleep to reconnectInterval (15 seconds
                    // → 15000 ms).
                    try {
                        ctx.logError("Store is not connected. Try to reconnect....");
                        Folder emailFolder = initStoreFolder(emailStore);
                        ctx.logInfo("Connection to Store has been established.");
                        initImapEmailFolder(emailFolder);
                    } catch (Exception ex) {
                        ctx.logError("Cannot establish connection to the Store. Try again later...");
                        ctx.logError("Store Connection error: " + Utils.formatException(ex, "\n"));    
                        waitTimeout = reconnectInterval * 1000;
                    }
                }
            }
        } catch (Exception ex) {
            ctx.logError("Mail Folder error: " + Utils.formatException(ex, "\n"));
            // Errors leave the pass as an exception event, not as a thrown exception, and the
            // sleep in finally still runs.
            raiseException( createClientException( "Mail Folder error.", ex ));
        } finally {
            try {
                // Sleeps on every path, recovery included; an interrupt only cuts the sleep short
                // and is logged.
                Thread.sleep(waitTimeout);
            } catch ( InterruptedException ex ) {
                Trace.logDebug(this, "Mail pooling interrupt: " + Utils.formatException(ex, "\n"));
            }
        }
    }

    // Finds the UID after uid: first via the message numbered one above uid's own, and when uid is
    // not in the folder, or that neighbour's UID is not higher, by probing uid+1, uid+2 and so on
    // up to the folder's highest UID. It returns the next UID, uid itself when uid is the newest
    // message, or -1 when no message exists after it.
    private long getNextMessageUID(long uid) throws MessagingException {
        Message result = null;
        Message msg = imapEmailFolder.getMessageByUID(uid);
        if(msg != null) {
            int num = msg.getMessageNumber();
            // Message numbers run from 1 to the count, so num + 1 exists only when num is below
            // the count.
            if(imapEmailFolder.getMessageCount() >= num + 1) {
                    result = imapEmailFolder.getMessage(num + 1);
            }
        }
        
        if(result == null || uid >= imapEmailFolder.getUID(result)) { // UIDs may have gaps: search forward for the next existing one
            // Entered only when uid is not in the folder; every missing UID costs one lookup, so
            // uid 10 with the next message at 13 probes 11, 12 and 13.
            while (msg == null) {
                msg = imapEmailFolder.getMessageByUID(++uid);
                // Past the highest UID no message can match, so msg stays null and the method
                // returns -1.
                if (uid > getLastMessageUIDValue()){
                    break;
                }
            }
            result = msg;
        }
        return (result == null)?-1:imapEmailFolder.getUID(result);
    }
    
    // Parses the message from the folder; used by the per-message recovery walk.
    private void handleMessage(Message msg, long uid) {
        handleMessage(msg, uid, null);
    }

    // Parses the message unless fetchMessages already supplied a ProcessedMessage, then raises the
    // MailEvent and archives, in that order. A null mailDescriptor marks a failed parse, and such
    // a message is neither raised nor archived. raiseMailEvent catches its own errors, so a failed
    // event still lets archiving run.
    private void handleMessage(Message msg, long uid, ProcessedMessage pmsg) {
        long pt1 = System.currentTimeMillis();
        if(pmsg == null) {
            pmsg = MailReaderUtils.parseMessage(ctx, msg, uid);            
        }
        long pt2 = System.currentTimeMillis();
        if(pmsg.mailDescriptor != null) {
            
            long t1 = System.currentTimeMillis();
            raiseMailEvent(pmsg);
            long t2 = System.currentTimeMillis();
            archiveMessage(pmsg);
            long t3 = System.currentTimeMillis();
            ctx.logInfo("Message processing completed. Duration: " +
                        "Parsing " + (pt2 - pt1) + "ms; Raising " + (t2 - t1) + "ms; " +
                        "Archiving " + (t3 - t2) + "ms");
        } else {
            ctx.logError("Failed to parse Message.");
            ctx.logDebug("Message processing failed. Duration: Parsing " + (pt2 - pt1));
        }        
    }
    
    // Batch recovery for MESSAGE and LAST_MESSAGE: calls fetchMessages from startUID until a batch
    // reaches the current count. Each batch gets up to three attempts, and after a failure the
    // next attempt checks the connection first. When all three fail, result keeps its previous
    // value and the outer loop starts three more attempts on the same uid, so only a null result,
    // the end of the mailbox or destroy ends it.
    private void recoveryMessages(long startUID) throws MessagingException, InterruptedException {
        int msgCount = imapEmailFolder.getMessageCount();
        int endMsgNum = 0;
        boolean error = false;
        boolean firstErrorIteration = false;
        int retries = 3;

        long uid = startUID;
        // Its message number is 0, so the do-while keeps going until a real batch result replaces
        // it.
        FetchResult result = new FetchResult(startUID, endMsgNum);
        do {
            for(int j=0; j<retries; j++) {
                if(interruptRecoveryThread) return;

                if(error) {
                    ctx.logInfo("Check Email Store connection...");
                    // firstErrorIteration forces a reconnect on the first retry after a failure
                    // even when the store still reports connected; later retries reconnect only
                    // when the connection is visibly gone.
                    if (!emailStore.isConnected() || !imapEmailFolder.isOpen() || firstErrorIteration) {
                        try {
                            ctx.logError("Store is not connected. Try to reconnect....");
                            Folder emailFolder = initStoreFolder(emailStore);
                            ctx.logInfo("Connection to Store has been established.");
                            initImapEmailFolder(emailFolder);
                            error = false;
                        } catch (Exception ex) {
                            ctx.logError("Cannot establish connection to the Store. Try again later...");
                            ctx.logError("Store Connection error: " + Utils.formatException(ex, "\n"));    
                            // A failed reconnect waits reconnectInterval seconds; error stays set,
                            // and the fetch below is still attempted in this round.
                            Thread.sleep(this.reconnectInterval*1000);                    
                        }
                    } else {
                        ctx.logInfo("EmailStore is connected and Imap Folder is opened.");
                        error = false;
                    }
                    firstErrorIteration = false;
                }

                try {
                    result = fetchMessages(uid, msgCount);
                    // null: no message at or after uid, so there is nothing left to recover.
                    if (result == null) return;
                    // The next batch starts from the UID that getNextMessageUID finds after the
                    // batch's last one.
                    uid = getNextMessageUID(result.lastFetchedUID);
                    msgCount = imapEmailFolder.getMessageCount();
                    break;
                } catch(Exception ex) {
                    ctx.logError("Failed to recovery message: " + Utils.formatException(ex));
                    ctx.logError("Exception: " + ex.getClass().toString());
                    error = true;
                    firstErrorIteration = true;
                }
            }
        } while (result.lastFetchedNum < msgCount) ;
    }
    // Startup recovery, run once on the recovery thread and only when enabled. MESSAGE and
    // LAST_MESSAGE choose a start UID and hand over to the batch form above; TIME and COMPLETE
    // fall through to a walk that handles one message at a time, with up to three attempts each,
    // and ends after three failures on one message. Other errors are rethrown as
    // ServiceFrameworkException 6065 after finally has stored the last recovered UID.
    private void recoveryMessages() throws ServiceFrameworkException {
        long lastRecoveredUID = 0;
        
        if ( recoveryEnabled ) {
            long uid;
            
            long t1 = System.currentTimeMillis();
            // Snapshot taken before any work; only the per-message walk compares UIDs with it.
            long lastProcessedUID = lastUID; // to prevent duplication
                        
            try {
                long startUID = 0;
                boolean error = false;
                int retries = 3;

                switch ( recoveryType ) {
                    case MESSAGE :
                        ctx.logInfo("Recovery Messages by Message Count.");
                        // Batch recovery starts recoveryDepth messages before the end, whatever
                        // UID is stored.
                        startUID = recoveryByMessage();
                        recoveryMessages(startUID);
                        return;
                    case TIME :
                        ctx.logInfo("Recovery Messages by Time.");
                        startUID = recoveryByTime();
                        // 0 means no message falls inside the time window.
                        if(startUID == 0) {
                            return;
                        }
                        break;
                    case LAST_MESSAGE :
                        ctx.logInfo("Recovery from Last Message.");
                        startUID = recoveryFromLastMessage();
                        // Runs only when a UID above the snapshot exists: with nothing stored the
                        // first message's UID passes, while the stored UID itself or -1 does not.
                        if (startUID > lastProcessedUID) recoveryMessages(startUID);
                        return;
                    case COMPLETE:
                        ctx.logInfo("Complete Recovery mode.");
                        startUID = completeRecovery();
                        lastProcessedUID = 0; //Complete recovery mode
                        // The archive is emptied and its text index rebuilt before the walk, since
                        // every message is archived again.
                        if(archiveAccessor != null) {
                            ctx.logInfo("Truncate Collection [" + mailIndex.getArchiveCollection() + "]...");
                            archiveAccessor.executeQuery("truncate collection [" + mailIndex.getArchiveCollection() + "]");
                            ctx.logInfo("Reindex Text Index " + mailIndex.getTextIndexName() + "...");
                            archiveAccessor.executeQuery("reindex text index " + mailIndex.getTextIndexName());
                        }
                        break;
                    default:                        
                        ctx.logError("Unknown Recovery Type: " + recoveryType + ". Skip messages recovery.");
                        break;
                }
                
                ctx.logInfo("Start recovery from UID: " + startUID);
                uid = startUID;
                
                int processedMessages = 0;
                int recoveredMessages = 0;
                // uid 0 ends the walk; it is set to 0 whenever getNextMessageUID returns the same
                // or a lower value, -1 included.
                while ( uid > 0 ) {
                    for (int j=0; j<retries; j++) {
                        if(interruptRecoveryThread) return;
                        
                        // Unlike the batch form, this retry reconnects only when the store or
                        // folder reports a lost connection, and a failed reconnect keeps error
                        // set, so no fetch is tried in that round.
                        if(error) {
                            ctx.logInfo("Check Email Store connection...");
                            if (!emailStore.isConnected() || !imapEmailFolder.isOpen()) {
                                try {
                                    ctx.logError("Store is not connected. Try to reconnect....");
                                    Folder emailFolder = initStoreFolder(emailStore);
                                    ctx.logInfo("Connection to Store has been established.");
                                    initImapEmailFolder(emailFolder);
                                    error = false;
                                } catch (Exception ex) {
                                    ctx.logError("Cannot establish connection to the Store. Try again later...");
                                    ctx.logError("Store Connection error: " + Utils.formatException(ex, "\n"));    
                                    Thread.sleep(this.reconnectInterval*1000);                    
                                }
                            } else {
                                error = false;
                            }
                        }

                        if(!error) {
                            try {
                                Message msg = imapEmailFolder.getMessageByUID(uid);
                                // Messages at or below the snapshot were handled before the
                                // restart and are counted but not raised again; after the COMPLETE
                                // reset to 0 every message passes.
                                if(lastProcessedUID < uid) {
                                    handleMessage(msg, uid);
                                    ctx.logInfo("Message with UID '" + uid + "' has been recovered.");
                                    recoveredMessages++;
                                } else {
                                    ctx.logInfo("Message with UID '" + uid + "' was already processed. Skip.");
                                }
                                processedMessages++;
                                ctx.logDebug(processedMessages + " messages have been processed. " + 
                                                                          recoveredMessages + " messages have been recovered.");
                                
                                lastRecoveredUID = uid;
                                uid = getNextMessageUID(uid);
                                // The newest message gives back its own UID: the walk ends there.
                                if (uid <= lastRecoveredUID) uid = 0;
                                // Stored after every message, so an interruption loses at most the
                                // one in progress. storeLastUID also accepts a smaller UID, so a
                                // COMPLETE walk moves the stored value back to its own position as
                                // it goes.
                                storeLastUID(lastRecoveredUID);
                                break;
                            } catch(Exception ex) {
                                ctx.logError("Failed to recovery message: " + Utils.formatException(ex));
                                ctx.logError("Exception: " + ex.getClass().toString());
                                error = true;
                            }
                        }
                    }
                    // Three failures on one message end the whole walk; later messages are left to
                    // polling, which starts from the stored UID.
                    if(error) {
                        ctx.logError("Failed to recovery messages. Skip");
                        break;
                    }
                }     
            } catch ( Exception ex ) {
                ctx.logError("Message Recovery error: " + Utils.formatException( ex, "\n" ));
                Trace.logError(this, "Message Recovery error: " + Utils.formatExceptionWithUnrepeatedCauses( ex ));
                throw new ServiceFrameworkException( 6065, ex );
            } finally {
                try {
                    // lastRecoveredUID stays 0 on the paths that return early, and the walk
                    // already updated lastUID through storeLastUID, so this stores only a value
                    // the walk did not.
                    if ( lastRecoveredUID > lastUID ) {
                        storeLastUID(lastRecoveredUID);
                    }
                } catch ( Exception ex ) {
                    ctx.logError("Cannot store LastUID: " + Utils.formatException( ex, "\n" ));
                    throw new ServiceFrameworkException( 6065, ex );
                }
                long t2 = System.currentTimeMillis();
                ctx.logInfo("Recovery duration " + (t2 - t1) + " ms");
            }
        } 
    }

    // Fetches and handles one batch starting at startUID, whose message number is looked up first,
    // and returns the UID and number of its last message, or null when no message exists at or
    // after startUID. The batch ends recoveryStep - 1 numbers after the start or at msgCount,
    // whichever comes first.
    private FetchResult fetchMessages(long startUID, int msgCount) 
        throws MessagingException, DataspaceComponentException {

        int step = (int)(this.recoveryStep - 1);
        long t1 = System.currentTimeMillis();

        ctx.logInfo("Start fetch UID: " + startUID);
        Message startMessage = imapEmailFolder.getMessageByUID(startUID);
        // startUID may name a message that is gone; the loop moves on to the next existing UID and
        // gives up with null when getNextMessageUID returns -1.
        while (startMessage == null) {
           startUID = getNextMessageUID(startUID);
           if(startUID == -1) {
               ctx.logInfo("There is not new messages after " + startUID);
               return null;
           }
           startMessage = imapEmailFolder.getMessageByUID(startUID);
        } 
        
        int startMsgNum = startMessage.getMessageNumber();
        
        // Example: recoveryStep 10000, start number 5, count 20000 gives end 10004, i.e. 10000
        // messages; with count 8000 the end is 8000.
        int endMsgNum = (startMsgNum + step > msgCount)?msgCount:(startMsgNum + step);
        ctx.logInfo("Start Message Number: " + startMsgNum + ", End Message Number: " + endMsgNum);
        // endUID is only logged.
        long endUID = imapEmailFolder.getUID(imapEmailFolder.getMessage(endMsgNum));
        ctx.logInfo("Start UID: " + startUID + ", End UID: " + endUID);
        
        Message[] messagesToFetch = imapEmailFolder.getMessages(startMsgNum, endMsgNum);
        // The inner fetchMessages splits the batch further by count and size and handles every
        // message in it.
        fetchMessages(imapEmailFolder, messagesToFetch, startUID);
        long lastRecoveredUID = imapEmailFolder.getUID(messagesToFetch[messagesToFetch.length - 1]);
        // The whole batch counts as done once the inner call returns, black-listed messages and
        // messages that failed to handle included, so none of them is fetched again.
        storeLastUID(lastRecoveredUID);
        // This next UID only appears in the log below; callers compute their own.
        startUID = getNextMessageUID(lastRecoveredUID);
        
        long t2 = System.currentTimeMillis();
        ctx.logInfo("Recovery iteration duration (id_" + startUID + "): " + (t2 - t1) + " ms");
        
        return new FetchResult(lastRecoveredUID, endMsgNum);
    }

    // Prefetches sizes for the batch in one request, then walks it in runs of consecutive message
    // numbers capped at 5000 messages and at recoveryFetchSize megabytes. Each run is downloaded
    // by one FullFetchByUIDCommand over the UID range of its first and last message, and its
    // parsed messages are handled in message-number order.
    private void fetchMessages(IMAPFolder inbox, Message[] messages, long uid) 
        throws MessagingException, DataspaceComponentException {
        
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.SIZE);
        
        int msgCount = messages.length;
        ctx.logInfo("Fetch messages count: " + msgCount);

        long t1 = System.currentTimeMillis();
        // Only SIZE is requested, so the getSize calls in the run loop read prefetched values
        // instead of asking the server per message.
        inbox.fetch(messages, fp);
        long t2 = System.currentTimeMillis();
        ctx.logInfo("Fetch messages duration (" + messages.length + ") (id_" + uid + "): " + (t2 - t1) + " ms");

        int index = 0;
        final int maxDoc = 5000;
        // Bytes: 100 MB gives 104,857,600. The limit is tested before a message is added, so a run
        // can pass it by the last message's size and always holds at least one message. Example:
        // sizes 60, 50 and 10 MB give a run of two (110 MB) and then a run of one.
        long maxSize = this.recoveryFetchSize * 1024 * 1024;

        ctx.logInfo("Get messages numbers...");
        // Maps message numbers back to Message objects, because the command's results are keyed by
        // number.
        HashMap<Integer, Message> msgByNum = new HashMap<Integer, Message>();
        for(Message message: messages) {
            msgByNum.put(message.getMessageNumber(), message);
        }
        
        int totalSize = 0;

        ctx.logInfo("Download messages count: " + msgCount);
        while(index < msgCount) {
            int startIndex = index;
            int start = messages[index].getMessageNumber();
            
            int docs = 0;
            int sizeToFetch = 0;

            // noskip ends a run at a gap in message numbers, notend at the end of the array.
            boolean noskip = true, notend = true;

            t1 = System.currentTimeMillis();
            while(docs < maxDoc && sizeToFetch < maxSize && noskip && notend) {
                docs++;
                sizeToFetch+=messages[index].getSize();
                notend = ++index < msgCount;
                if(notend) {
                    noskip = (messages[index-1].getMessageNumber() + 1 ==  messages[index].getMessageNumber());
                }
            }
            t2 = System.currentTimeMillis();
            ctx.logInfo("Size calculation duration (id_" + uid + "): " + (t2 - t1) + " ms");

            // index points one past the run here, so index-1 is its last message.
            int end = messages[index-1].getMessageNumber(); // the last message in the sequence
            long startUID = inbox.getUID(messages[startIndex]);
            long endUID = inbox.getUID(messages[index-1]);

            ctx.logInfo("Start Index: " + startIndex +", End Index: " + index);
            ctx.logInfo("Start UID: " + startUID + ", End UID: " + endUID);
            ctx.logInfo("Start Message: " + start + ", End Message: " + end);
            ctx.logInfo("Total Size: " + sizeToFetch/(1000*1000) + " Mb");
        
            totalSize += sizeToFetch;
            t1 = System.currentTimeMillis();
            // IMAP UIDs rise with message number, so the UID range from the run's first to its
            // last message covers exactly that run.
            FullFetchByUIDCommand cmd = new FullFetchByUIDCommand(ctx, startUID, endUID);
            inbox.doCommand(cmd);
            t2 = System.currentTimeMillis();
            ctx.logInfo("Command duration (" + (index - startIndex) + ") (id_" + uid + "): " + (t2 - t1) + " ms");
            
            ctx.logInfo("Messages have been fetched. Process them...");
            
            t1 = System.currentTimeMillis();

            // Sorting the message numbers handles the run in mailbox order, so lastHandledUID ends
            // at the highest UID actually handled.
            HashMap<Integer, ProcessedMessage> processedMsg = cmd.getMessagesMap();
            ArrayList<Integer> msgNums = new ArrayList<Integer>(processedMsg.keySet());
            Collections.sort(msgNums);
            long lastHandledUID = -1;
            for(Integer msgNum:msgNums) {
                try {
                    ProcessedMessage prcMsg = processedMsg.get(msgNum);

                    String from = getMailFromAddresses(prcMsg.truncatedMessage.getFrom()).toLowerCase();
                    // The first From address is lowercased before matching, so domain entries are
                    // compared with lowercase text.
                    if(this.blackListDomain != null && this.blackListDomain.matchesValue(from)) {
                        ctx.logInfo("Sender '" + from + "' is in black list. Skip.");
                        // A skipped sender leaves lastHandledUID unchanged; the batch caller still
                        // stores the batch's last UID, so the message is not retried.
                        continue;
                    }                    
                    
                    Message msg = msgByNum.get(msgNum);
                    handleMessage(msg, prcMsg.messageUID, prcMsg);
                    lastHandledUID = prcMsg.messageUID;
                } catch (Exception ex) {
                    ctx.logError("Unable to handle processed messages: " + Utils.formatException(ex, "\n"));
                }
            }
            
            ctx.logInfo("Try to store last UID: " + lastHandledUID);
            // Stays -1 when nothing in the run was handled, and then nothing is stored here.
            if(lastHandledUID > 0) {
                storeLastUID(lastHandledUID);
            }
            
            t2 = System.currentTimeMillis();
            ctx.logInfo("Messages handling duration (" + processedMsg.size() + ") (id_" + uid + "): " + (t2 - t1));
            
            ctx.logInfo("Fetched messages have been processed.");
        }
        
        ctx.logInfo("Total Size was fetched: " + totalSize/(1000*1000) + " Mb");
    }
    
    // Start UID for MESSAGE recovery: the message recoveryDepth places from the end, or message 1
    // when the depth exceeds the count. Example: count 120, depth 3 gives message 118; count 2,
    // depth 3 gives message 1.
    private long recoveryByMessage() throws MessagingException {
        long mcount = imapEmailFolder.getMessageCount();
        long messagesToRecover = ((recoveryDepth > mcount) ? mcount : recoveryDepth);
        ctx.logInfo("Email Folder Message count: " + mcount + ". " + messagesToRecover + " messages will be recovered.");
        return imapEmailFolder.getUID(imapEmailFolder.getMessage((int)(mcount - messagesToRecover + 1)));
    }
    
    // Start UID for TIME recovery: walks from the newest message down, stops at the first one
    // received before now minus recoveryDepth minutes and returns the oldest message seen inside
    // the window, or 0 when even the newest is older. Received dates are taken to rise with
    // message number, so an earlier-dated message in between ends the window there.
    private long recoveryByTime() throws MessagingException {
        Calendar cutoff = Calendar.getInstance();
        cutoff.setTimeInMillis( System.currentTimeMillis() );
        // Calendar is lenient by default, so a negative minute rolls back into the previous hour:
        // at 10:02 with depth 5 the minute becomes -3, that is 09:57.
        cutoff.set(Calendar.MINUTE, (int)(cutoff.get(Calendar.MINUTE) - recoveryDepth));
        int mcount = imapEmailFolder.getMessageCount();
        ctx.logInfo("Email Folder Message count: " + mcount + ". Messages for last " + this.recoveryDepth + " minutes will be recovery.");
        
        Calendar receivedCalendar = Calendar.getInstance();
        Message lastMessage = null;
        for (int i = 0; i < mcount; i++) {
            Message msg = imapEmailFolder.getMessage(mcount - i); 
            Date receivedDate = msg.getReceivedDate();
            receivedCalendar.setTime(receivedDate);
            if(receivedCalendar.before(cutoff)) {
                break;
            }
            lastMessage = msg;
        }
        if(lastMessage != null) {
            int rcount = mcount - lastMessage.getMessageNumber();
            ctx.logInfo(rcount + " messages will be recovered.");
            return imapEmailFolder.getUID(lastMessage);
        }
        ctx.logInfo("There is nothing to recovery.");
        return 0;
    }
    
    // Without a stored UID, falls back to message 1. Otherwise returns the UID after the stored
    // one: the stored UID itself when it is the newest, -1 when none follows.
    private long recoveryFromLastMessage() throws MessagingException {
        // 0 means nothing is stored, so recovery begins at the first message.
        if(lastUID == 0) {
            ctx.logInfo("There is not LastUID, start full recovery...");
            return completeRecovery();
        }
        int mcount = imapEmailFolder.getMessageCount();
        Message lastMsg = imapEmailFolder.getMessageByUID(lastUID);
        int rcount = -1;
        // rcount serves only the log; a stored UID whose message has left the folder leaves it at
        // -1.
        if(lastMsg != null) {
            rcount = mcount - lastMsg.getMessageNumber();
        }
        if(rcount == -1) {
            ctx.logError("Cannot calculate number of messages that will recovered.");
        } else {
            ctx.logInfo("Email Folder Message count: " + mcount + ". " + rcount + " messages will be recovered.");
        }
        return getNextMessageUID(lastUID);
    }
    
    // An empty folder gives 0, so nothing is walked.
    private long completeRecovery() throws MessagingException {
        ctx.logInfo(imapEmailFolder.getMessageCount() + " messages will be recovered.");
        return imapEmailFolder.getMessageCount() == 0 ? 0 : imapEmailFolder.getUID(imapEmailFolder.getMessage(1));
    }

    // Archives a parsed message and then its attachments when archiving is enabled. It switches
    // the context class loader and registers content handlers on every call, even with archiving
    // off, and restores the loader in finally. A failed message insert leaves messageId null,
    // which skips the attachments so none are stored without their message row.
    private void archiveMessage(ProcessedMessage pmsg) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(RuntimeContext.getInstance().getSystemClassLoaderChain());
            
            MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-" +
                          "handler=com.sun.mail.handlers.message_rfc822");            
                
            if(!archiveEnabled) return;

            String messageId = null;

            long msgArchT1 = System.currentTimeMillis();
            long msgArchT2 = 0;
            try {
                messageId = insertIntoMessageArchiveCollection(pmsg);
            } catch (Exception ex) {
                ctx.logError("Failed to archive Message: " + Utils.formatException(ex, "\n"));
            } finally {
                msgArchT2 = System.currentTimeMillis();
            }
            
            long attArchT1 = System.currentTimeMillis();
            long attArchT2 = 0;
            try {
                if(messageId != null) {
                    insertIntoAttachmentsArchiveCollection(pmsg, messageId);
                }
            } catch (Exception ex) {
                ctx.logError("Failed to archive Attachments: " + Utils.formatException(ex, "\n"));
            } finally {
                attArchT2 = System.currentTimeMillis();
            }
            
            ctx.logDebug("Archiving Completed. Durations: Message " + (msgArchT2 - msgArchT1) + " ms; Attachments " + (attArchT2 - attArchT1) + " ms");
            
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }
        
    // Writes the whole message as an .eml FLOB into the archive table and returns its MailID, or
    // null when no MailIndex is loaded. Sender, recipients and subject go in as quoted literals
    // with quotes doubled; only the bytes are passed as a bind parameter.
    private String insertIntoMessageArchiveCollection(ProcessedMessage pmsg) throws IOException, MessagingException, DataspaceComponentException {
        if(mailIndex == null) return null;
        
        ctx.logInfo("Archive Message to [" + mailIndex.getArchiveCollection() + "] collection.");
        
        String subj = pmsg.truncatedMessage.getSubject();
        String messageId = getMailboxMessageId(Long.toString(pmsg.messageUID));

        // Example: user box, UID 42, subject "Re: a|b" gives box_42_Re: a|b.eml, then
        // box_42_Re_ab.eml once colons, bars, quotes and backslashes are removed and spaces become
        // underscores. A missing subject is null, so the name ends in _null.eml.
        String fileName = messageId + "_" + subj + ".eml";
        fileName = fileName.replaceAll(":", "");
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName.replaceAll("\\|", "");
        fileName = fileName.replaceAll("'", "");
        fileName = fileName.replaceAll("\\\\", "");
        fileName = normalizeFileName(fileName);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // writeTo serializes headers and all parts; the content handlers registered in
        // archiveMessage serve this step.
        pmsg.truncatedMessage.writeTo(baos);
        baos.flush();
        baos.close();
        byte[] bytes = baos.toByteArray();

        
        ctx.logInfo("Message UID: " + pmsg.messageUID + "; Subject: '" + subj + "'; EML File Name: '" + fileName + "'");
        
        String sender = getMailFromAddresses(pmsg.truncatedMessage.getFrom());
        Address[] recipients = pmsg.truncatedMessage.getAllRecipients();
        // Builds a literal such as array['a','b']; the regex below cuts the trailing comma, and no
        // recipients leave array[].
        String recipientsStr = "array[";
        // No recipient header at all (a mail delivered as Bcc) gives null and an empty array.
        for(Address recipient:(recipients == null ? new Address[0] : recipients)) {
            recipientsStr += "'" + escapeQuotes(getMailFromAddress(recipient)) + "',";
        }
        recipientsStr = recipientsStr.replaceAll(",$", "") + "]";

        String cmdFileName = fileName.replaceAll("'", "''");
        String cmd = "insert into [" + mailIndex.getArchiveCollection() + "] values (" +
                            "'" + messageId + "', " +
                            "'" + escapeQuotes(sender) + "', " +
                            recipientsStr + "," +
                            "'" + escapeQuotes(subj) + "', " +
                            "toFlob('" + cmdFileName + "', ?))";
        ctx.logDebug(cmd);
        archiveAccessor.executeQuery(cmd, new Object[]{bytes});
        ctx.logInfo("Message has been archived to [" + mailIndex.getArchiveCollection() + "]");
        
        return messageId;
    }

    // Writes each attachment of the descriptor as a row keyed by its file name, linked to the
    // message by messageId and carrying the message subject. Each attachment has its own try, so
    // one failure is logged and the rest are still archived.
    private void insertIntoAttachmentsArchiveCollection(ProcessedMessage pmsg, String messageId) 
        throws MessagingException, SecurityViolationException, DataspaceComponentException {

        if(mailIndex == null) return;
        ctx.logInfo("Archive Attachments to [" + mailIndex.getAttachmentsCollection() + "] collection.");

        int attchCount = pmsg.mailDescriptor.attachments.size();
        if(attchCount == 0) {
            ctx.logInfo("There is no attachments to archive");
        } else {
            ctx.logInfo("There are " + attchCount + " attachments to archive");            
        }

        String subj = pmsg.truncatedMessage.getSubject();
        for (int i=0; i<attchCount; i++) {
            try {
                MailEvent.MailAttachment mailAttch = pmsg.mailDescriptor.attachments.get(i);
                String attachName = mailAttch.getName();
                ctx.logInfo("Archive Attachment '" + (mailAttch.getName()) + "'");

                // The extension is the text after the last dot when there is one: report.final.pdf
                // gives base report.final, extension pdf and file name box_42_report.final.pdf,
                // while README has no extension and becomes box_42_README.
                String[] arr = attachName.split("[.]");
                String ext = "";
                if(arr.length > 1) {
                    ext = arr[arr.length - 1];
                }
                // Removes the extension and its dot; with no extension nothing is removed.
                attachName = attachName.substring(0, attachName.length() - ext.length() - (ext.isEmpty() ? 0 : 1));
                String fileName = messageId + "_" + attachName + (!ext.isEmpty()?"." + ext:"");
                fileName = fileName.replaceAll(":", "");
                fileName = fileName.replaceAll(" ", "_");
                fileName = fileName.replaceAll("\\|", "");
                fileName = fileName.replaceAll("'", "");
                fileName = fileName.replaceAll("\\\\", "");
                fileName = normalizeFileName(fileName);
                        
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(mailAttch.getData());
                baos.flush();
                baos.close();
                byte[] bytes = baos.toByteArray();

                String cmdFileName = fileName.replaceAll("'", "''");
                String cmd = "insert into [" + mailIndex.getAttachmentsCollection() + "] values (" +
                                    "'" + cmdFileName + "', " +
                                    "'" + messageId + "', " +
                                    "'" + escapeQuotes(subj) + "', " +
                                    "toFlob('" + cmdFileName + "', ?))";
                ctx.logDebug(cmd);
                archiveAccessor.executeQuery(cmd, new Object[]{bytes});
                ctx.logInfo("Attachment '" + mailAttch.getName() + "' has been archived to [" + mailIndex.getAttachmentsCollection() + "]");

            } catch (Exception ex) {
                ctx.logError("Failed to archive Attachment: " + Utils.formatException(ex, "\n"));
            }
        }
    }
    
    // Makes the folder current only when it is an IMAPFolder, whose UID lookups and doCommand the
    // fetch code needs; otherwise it closes the store and throws.
    private void initImapEmailFolder(Folder emailFolder) throws Exception {
        if(emailFolder instanceof IMAPFolder) {
            this.imapEmailFolder = (IMAPFolder)emailFolder;
        } else {
            ctx.logError("Configured Email Folder is not IMAP Folder: " + emailFolder.getClass());
            if (emailStore != null && emailStore.isConnected()) {
                emailStore.close();
            }
            throw new Exception("Configured Email Folder is not IMAP Folder.");
        }
    }
    
    // Opens the SDS tablespace accessor only while the service state is running; otherwise
    // sdsAccessor stays null during doInit and checkServiceCollection throws, failing
    // initialization.
    private void openAccessor() throws FabricComponentAccessorException {
        ctx.logInfo("Open Accessor to TSPACE.SDS...");
        if(!ctx.getState().isRunning()) {
            ctx.logError("Service is not running. Skip Accessor opening.");
            return;
        }        
        sdsAccessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, "SDS");
        ctx.logInfo("Accessor has been openeed.");
    }
    
    // Creates the two-column Property/Value table when missing; the lastUID rows live in it.
    private void checkServiceCollection() throws Exception {
        openAccessor();
        if(sdsAccessor != null && sdsAccessor.isAvailable()) {
            ctx.logInfo("Check " + sdsCollectionName + " service collection...");
            sdsAccessor.executeQuery("create persistent table if not exists [" + sdsCollectionName + "] (Property string, Value string)");
            ctx.logInfo("Collection has been created.");
        } else {
            throw new com.alvitra.repository.IllegalStateException("Unable to open accessor to dataspace the service collection.");
        }
    }
    
    // One row per service instance: a service named inbox1 stores under LAST_UID_inbox1, so
    // several readers can share the table.
    private String getLastUidPropertyName() {
        return "LAST_UID_" + ctx.getName();
    }
    
    // Persists the UID cursor and caches it in lastUID. A value equal to the cache, or 0, is
    // skipped; any other value, smaller ones included, updates the existing row or inserts the
    // first one. The value is written as text and read back with Long.parseLong.
    private void storeLastUID(long storeLastUID) throws DataspaceComponentException {
        ctx.logDebug("Save LastUID '" + storeLastUID + "' to " + sdsCollectionName + " service collection...");
        if(storeLastUID != this.lastUID && storeLastUID != 0) {
            RowSet rs = sdsAccessor.executeQuery("select * from " + sdsCollectionName + " where Property = '" +
                                                 getLastUidPropertyName() + "'");
            int count = rs.getRowCount();
            if(count != 0) {
                sdsAccessor.executeQuery("update MAIL_READER set Value = '" + storeLastUID + "' where " +
                                         "Property = '" + getLastUidPropertyName() + "'");
            } else {
                sdsAccessor.executeQuery("insert into MAIL_READER values ('" +
                                         getLastUidPropertyName() + "', '" + storeLastUID + "')");
            }
            this.lastUID = storeLastUID;
        } else {
            ctx.logDebug("LastUID saving is not necessary. Skip.");
        }
    }
    
    // Queries the table only while the cache is 0; once a value is cached, later calls return it
    // without a query. No row leaves 0, and a non-numeric Value makes Long.parseLong throw
    // NumberFormatException.
    private long getLastUID() throws DataspaceComponentException, SQLException {
        if(this.lastUID == 0) {
            RowSet rs;
            ctx.logInfo("Select LastUID from " + sdsCollectionName + " collection...");
            rs = sdsAccessor.executeQuery("select Value from " + sdsCollectionName + " where Property = '" + 
                                          getLastUidPropertyName() + "'");
            rs.beforeFirst();
            if (rs.next()) {            
                String value = rs.getString(1);
                this.lastUID = Long.parseLong(value);
                ctx.logInfo("LastUID is " + this.lastUID + ".");
            }
        }
        return this.lastUID;
    }
    
    // One id serves as both the MailEvent correlation id and the archive MailID: user name,
    // underscore, UID, for example box_42.
    private String getMailboxMessageId(String messageUID) {
        return this.username + "_" + messageUID;
    }
    
    // Shortens names over 250 characters by removing as many characters as the excess from the end
    // of the part before the extension, then appending a dot and the extension again. Names of 250
    // characters or fewer come back unchanged.
    private String normalizeFileName(String fileName) {
        int limit = 250;
        if(fileName.length() > limit) {
            String[] arr = fileName.split("[.]");
            String ext = "";
            if(arr.length > 1) {
                ext = arr[arr.length - 1];
            }
            String fileNameWithoutExt = fileName.substring(0, fileName.length() - ext.length());
            
            int trunc = fileName.length() - limit;
            return fileNameWithoutExt.substring(0, fileNameWithoutExt.length()-trunc) + "." + ext;
        }
        return fileName;
    }

    /** Doubles single quotes so the value can be placed inside a quoted query literal. */
    private String escapeQuotes(String value) {
        return (value == null) ? null : value.replace("'", "''");
    }
    
    // An InternetAddress yields the bare address without display name; any other Address type
    // falls back to toString.
    private String getMailFromAddress(Address address) {
        if ( address instanceof InternetAddress ) {
            InternetAddress ia = ( InternetAddress ) address;

            return ia.getAddress();
        }
        return address.toString();
    }

    // The first From address is used. None (no From header gives null) gives "n/a"; several are
    // logged.
    private String getMailFromAddresses(Address[] from) {
        if ( from == null || from.length == 0 ) {
            ctx.logError( "Message Sender field is empty" );

            return "n/a";
        } else if ( from.length > 1 ) {
            ctx.logError( "Message contains more that one From: " + Arrays.toString( from ));
        }

        return getMailFromAddress(from[ 0 ] );
    }

    // Display name of the first From address, used for the event's from name and for signature
    // detection.
    private String getMailFromNames(Address[] from) {
        if ( from == null || from.length == 0 ) {
            ctx.logError( "Message Sender field is empty" );

            return "n/a";
        } else if ( from.length > 1 ) {
            ctx.logError( "Message contains more that one From: " + Arrays.toString( from ));
        }

        return getMailFromName(from[ 0 ] );
    }

    // getPersonal gives null when the address carries no display name; other Address types give an
    // empty string.
    private String getMailFromName(Address address) {
        if ( address instanceof InternetAddress ) {
            InternetAddress ia = ( InternetAddress ) address;

            return ia.getPersonal();
        }
        return "";
    }

    // No To header (null) or an empty array gives an empty list.
    private List<String> getMailToAddresses(Address[] to) {
        List<String> result = new ArrayList<String>();
        
        if ( to == null || to.length == 0 ) {
            ctx.logError( "Message Sender field is empty" );
        } else {
            for(Address toAddress:to) {
                result.add(getMailFromAddress( toAddress ));
            }
        }

        return result;
    }
        
    // Builds and raises one MailEvent per message from the parsed descriptor and the truncated
    // message's headers. With lastMessageOnly the event carries only the top message of the reply
    // chain, optionally with the signature split off using the sender's display name; otherwise it
    // carries the full body. All failures are logged, so archiving in handleMessage still follows.
    private void raiseMailEvent( ProcessedMessage pmsg ) {
        try {
            if ( newMailEventId.isEmpty() ) { return; }

            MailDescriptor mailDescriptor = pmsg.mailDescriptor;
            MailEvent   event = 
                ( MailEvent ) EventDatagramFactory.getInstance().createEvent( newMailEventId );

            // Same id as the archive MailID, so an event can be matched with its archived row.
            event.setCorrelationId(getMailboxMessageId(Long.toString(pmsg.messageUID)));
            event.setSubject(mailDescriptor.subject);
            event.setContentType(mailDescriptor.contentType);
            event.setSentDate(mailDescriptor.sentDate);
            event.setReceivedDate(mailDescriptor.receivedDate);
            event.setFrom(mailDescriptor.from);
            event.setFromAddress(getMailFromAddresses(pmsg.truncatedMessage.getFrom()));
            event.setFromName(getMailFromNames(pmsg.truncatedMessage.getFrom()));
            event.setTo(mailDescriptor.to);
            event.setToAddresses(getMailToAddresses(pmsg.truncatedMessage.getRecipients(Message.RecipientType.TO)));
            event.setCc(mailDescriptor.cc);
            event.setBcc(mailDescriptor.bcc);
            if ( lastMessageOnly ) {
                String lastMessage = "";
                try{
                    // Any failure while splitting the chain or removing the signature falls back
                    // to the whole body as the last message.
                    lastMessage = EmailSplitter.getTopMessage(mailDescriptor.body);

                    ctx.logInfo("From Email:" + event.getFrom());
                    ctx.logInfo("From Name:" + event.getFromName());

                    if (excludeSignature) {
                        EmailSignature.Result signResult = EmailSignature.process(lastMessage, event.getFromName());
                        lastMessage = signResult.getWithoutSignature();
                        event.setSignature(signResult.getSignature());
                    }
                                      
                    event.setLastMessage(lastMessage);
                } catch ( Exception ex ) {
                    event.setLastMessage( mailDescriptor.body );
                    ctx.logError( "Failed to set message field. " + Utils.formatException( ex, "\n" ));    
                }                                        
            } else {
                event.setBody(mailDescriptor.body);
            }
            
            for(int i = 0; i < mailDescriptor.attachments.size(); i++ ) {
                event.addAttachment(mailDescriptor.attachments.get(i));
            }
            ctx.raiseEvent(event, 0L);
            ctx.logDebug("Mail Event has been raised.");
        } catch (Exception ex) {
            ctx.logError( "Failed to raise Mail Event. " + Utils.formatException( ex, "\n" ));
        }
    }

    // Code 1000 with SEVERE severity, used for polling failures.
    private ClientException createClientException( String error, Throwable cause ) {
        return new ClientException(1000, error, cause, Severity.SEVERE );
    }    

    // A failed dispatch is logged with the original error's message instead of leaving the polling
    // pass.
    private void raiseException( ExceptionEventDatagram error ) {
        try {
            ctx.raiseException( error );
        } catch ( Exception ex ) {
            ctx.logError( "Event dispatch exception: " + ex.getMessage()
                          + " for Error: " + error.getErrorMessage());
        }
    }

    // Milliseconds: pollingInterval 10 gives 10000.
    protected long getPassiveIterationInterval() {
        return this.pollingInterval * 1000;
    }   

    // Start-point strategies for startup recovery, chosen by startup.recovery.type.
    enum MailBoxRecoveryType {
        MESSAGE, TIME, COMPLETE, LAST_MESSAGE;
    }
    
    // Outcome of one batch: lastFetchedUID is the UID of its last message and lastFetchedNum that
    // message's number, which the batch loops compare with the current count to decide whether to
    // continue.
    private class FetchResult {
        long lastFetchedUID;
        int lastFetchedNum;
        
        public FetchResult(long lastFetchedUID, int lastFetchedNum) {
            this.lastFetchedUID = lastFetchedUID;
            this.lastFetchedNum = lastFetchedNum;
        }
    }
    
    // Returns the build number from Version, not a minor version.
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
     * Creates and returns service configuration object programmatically. The optional
     * emails.black.list.domain (STRING) and mail.index (OBJECT) are not declared: their presence
     * turns the black list and the archive on, so a deployment adds them when it wants them.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
        RuntimeContext.getInstance();
        // The default new mail event id must be registered before createEvent can build it.
        SDOUtils.addEventPrototype("MailEvent", "event.mail.new");

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(
                RuntimeContext.getInstance(), "prototype", "MailReader", false);
        sco.setServiceClassName(MailReader.class.getName());
        sco.setServiceDescription("Polls an IMAPS inbox and raises a MailEvent for each new message.");
        sco.setServiceDisplayName("E-mail Reader");
        sco.setInvokeMode(InvokeMode.ASYNC);

        // Only the server name, user and new mail event id are required; the numeric and boolean
        // defaults here equal the field initializers, so leaving such a property out behaves the
        // same as keeping its default.
        addProperty(sco, SCOProperties.SMTP_SERVER_NAME, ServicePropertyType.STRING, "Mail Server Name",
                "Specifies the IMAPS server name.", "", true);
        addProperty(sco, SCOProperties.SMTP_SERVER_PORT, ServicePropertyType.STRING, "Mail Server Port",
                "Specifies the SMTP port of the session; the IMAPS store always uses port 993.", "", false);
        addProperty(sco, SCOProperties.SMTP_SERVER_USER, ServicePropertyType.STRING, "Mail Server User",
                "Specifies the mailbox user.", "", true);
        addProperty(sco, SCOProperties.SMTP_SERVER_PASSWD, ServicePropertyType.PASSWORD, "Mail Server Password",
                "Specifies the password of the mailbox user.", new PasswordPropertyValue("password goes here"), false);
        addProperty(sco, SCOProperties.NEW_MAIL_EVENT_ID, ServicePropertyType.STRING, "New Mail Event ID",
                "Specifies the id of the MailEvent raised for each new message.", "event.mail.new", true);
        addProperty(sco, SCOProperties.MAIL_POLLING_INTERVAL, ServicePropertyType.NUMERIC, "Polling Interval",
                "Specifies seconds between polls of the inbox.", 10, false);
        addProperty(sco, SCOProperties.SMTP_CONNECTION_TIMEOUT, ServicePropertyType.NUMERIC, "Connection Timeout",
                "Timeout (in seconds) for connection to SMTP server.", DEFAULT_CONNECTION_TIMEOUT, false);
        addProperty(sco, SCOProperties.START_TLS_REQUIRED, ServicePropertyType.BOOLEAN, "Start TLS Required",
                "Specifies whether mail server uses TLS protocol.", false, false);
        addProperty(sco, SCOProperties.SSL_REQUIRED, ServicePropertyType.BOOLEAN, "SSL Required",
                "Specifies whether mail server uses secure SMTPS protocol.", false, false);
        addProperty(sco, SCOProperties.STARTUP_RECOVERY_ENABLED, ServicePropertyType.BOOLEAN, "Startup Recovery Enabled",
                "Specifies whether messages are recovered at start-up.", false, false);
        addProperty(sco, SCOProperties.STARTUP_RECOVERY_TYPE, ServicePropertyType.STRING, "Startup Recovery Type",
                "MESSAGE, TIME, LAST_MESSAGE or COMPLETE.", "MESSAGE", false);
        addProperty(sco, SCOProperties.STARTUP_RECOVERY_DEPTH, ServicePropertyType.NUMERIC, "Startup Recovery Depth",
                "Messages to recover for MESSAGE, minutes for TIME.", 3, false);
        addProperty(sco, SCOProperties.STARTUP_RECOVERY_FETCH_SIZE, ServicePropertyType.NUMERIC, "Recovery Fetch Size",
                "Megabytes fetched in one run.", 100, false);
        addProperty(sco, SCOProperties.STARTUP_RECOVERY_STEP, ServicePropertyType.NUMERIC, "Recovery Step",
                "Messages in one batch.", 10000, false);
        addProperty(sco, SCOProperties.DATASPACE_NAME, ServicePropertyType.STRING, "Dataspace Name",
                "Specifies a dataspace name.", "", false);
        addProperty(sco, SCOProperties.MESSAGE_LAST_ONLY, ServicePropertyType.BOOLEAN, "Last Message Only",
                "Specifies whether only the last message of a reply chain is raised.", true, false);
        addProperty(sco, SCOProperties.MESSAGE_EXCLUDE_SIGNATURE, ServicePropertyType.BOOLEAN, "Exclude Signature",
                "Specifies whether the signature is split off the last message.", true, false);
        return sco;
    }

    // Creates the property with no initial value, then sets label, description, value and required
    // flag before adding it to the configuration object.
    private static void addProperty(ServiceConfigurationObject sco, String name, ServicePropertyType type,
                                    String label, String description, Object value, boolean required) {
        ServiceConfigurationProperty property = sco.createProperty(name, type, null);
        property.setLabel(label);
        property.setDescription(description);
        property.setValue(value);
        property.setRequired(required);
        sco.addProperty(property);
    }

    private String host = "";
    private String port = "";
    private String username = "";
    private String password = "";
    // Seconds to wait after a failed reconnect; doInit reads no property for it, so it stays 15.
    private int reconnectInterval = 15; //seconds    
    private String newMailEventId = "";
    private boolean recoveryEnabled = false;
    // Used when startup.recovery.type is absent or names none of the four types.
    private MailBoxRecoveryType recoveryType = MailBoxRecoveryType.MESSAGE;
    private long recoveryDepth = 3;
    // Starts true, so a polling pass that runs before the recovery thread has finished does
    // nothing but sleep.
    private boolean recovery = true;
    private Thread recoveryThread = null;
    // Set by destroy; both recovery loops return as soon as they see it.
    private boolean interruptRecoveryThread = false;
    private Session emailSession;
    private Store emailStore;
    // The current INBOX, replaced on each reconnect through initImapEmailFolder.
    private IMAPFolder imapEmailFolder;
    // Cache of the stored UID cursor; 0 means nothing stored or loaded yet.
    private long lastUID = 0;    
    // Set only from the result of initArchiveDataspace.
    private boolean archiveEnabled = false;
    // Megabytes per run in the inner fetchMessages.
    private long recoveryFetchSize = 100;
    // Message numbers per batch in fetchMessages.
    private long recoveryStep = 10000;    
    private String dataspaceName;
    private boolean lastMessageOnly = true;
    private boolean excludeSignature = true;    
    
}
