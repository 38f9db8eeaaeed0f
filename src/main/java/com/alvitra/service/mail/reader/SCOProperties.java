/*
 * Names the configuration keys for the mail reader as string constants. Each value is the literal
 * key text, not a default value, and the interface holds only these constants with no logic. The
 * keys fall into groups by prefix, such as smtp., startup.recovery. and message., and the rest
 * stand alone.
 */
package com.alvitra.service.mail.reader;

/**
 * Property names for the Mail Reader SCO
 */
public interface SCOProperties
{
    /**
     * The smtp. keys go together; the value of SMTP_SERVER_PASSWD is only a key name, not a
     * secret.
     */
    public static final String SMTP_SERVER_NAME = "smtp.server.name";
    public static final String SMTP_SERVER_PORT = "smtp.server.port";
    public static final String SMTP_SERVER_USER = "smtp.server.user";
    public static final String SMTP_SERVER_PASSWD = "smtp.server.passwd";
    public static final String SMTP_CONNECTION_TIMEOUT = "smtp.connection.timeout";
    public static final String SMTP_CONNECTION_ATTEMPTS = "smtp.connection.attempts";
    public static final String MAIL_POLLING_INTERVAL = "mail.polling.interval";
    public static final String REPLY_TO_ADDRESS = "reply.to.address";
    public static final String RECIPIENTS_LIST = "recipients.list";
    public static final String MESSAGE_SUBJECT = "message.subject";
    public static final String MAIL_DELIVERY_DELAY = "mail.delivery.delay";
    public static final String START_TLS_REQUIRED = "start.tls.required";
    public static final String SSL_REQUIRED= "ssl.required";
    public static final String NEW_MAIL_EVENT_ID = "new.mail.eventid";
    /**
     * The startup.recovery. keys form one group that share this prefix.
     */
    public static final String STARTUP_RECOVERY_ENABLED = "startup.recovery.enabled";
    public static final String STARTUP_RECOVERY_TYPE = "startup.recovery.type";
    public static final String STARTUP_RECOVERY_DEPTH = "startup.recovery.depth";
    public static final String STARTUP_RECOVERY_FETCH_SIZE = "startup.recovery.fetch.size";
    public static final String STARTUP_RECOVERY_STEP = "startup.recovery.step";
    public static final String MAIL_INDEX = "mail.index";
    public static final String DATASPACE_NAME = "dataspace.name";
    /**
     * The message. keys share a prefix with MESSAGE_SUBJECT above.
     */
    public static final String MESSAGE_LAST_ONLY = "message.last.only";
    public static final String MESSAGE_EXCLUDE_SIGNATURE = "message.exclude.signature";
    public static final String EMAILS_BLACK_LIST_DOMAIN = "emails.black.list.domain";
}
