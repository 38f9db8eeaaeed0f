/*
 * Holds the configuration keys that MailSender.generateSco declares and MailSender.doInit reads.
 * Changing a value here renames the property for both of them.
 */
package com.alvitra.service.mail.sender;

public interface SCOProperties
{
	public static final String SMTP_SERVER_NAME = "smtp.server.name";
	public static final String SMTP_SERVER_PORT = "smtp.server.port";
	public static final String SMTP_SERVER_USER = "smtp.server.user";
	public static final String SMTP_SERVER_PASSWD = "smtp.server.passwd";
	public static final String SMTP_CONNECTION_TIMEOUT = "smtp.connection.timeout";
	public static final String SMTP_CONNECTION_ATTEMPTS = "smtp.connection.attempts";
	public static final String REPLY_TO_ADDRESS = "reply.to.address";	
	public static final String RECIPIENTS_LIST = "recipients.list";
	public static final String MESSAGE_SUBJECT = "message.subject";
	public static final String MAIL_DELIVERY_DELAY = "mail.delivery.delay";
	public static final String START_TLS_REQUIRED  = "start.tls.required";
	public static final String SSL_REQUIRED  = "ssl.required";
	/**
	 * Seconds allowed for each send attempt.
	 */
	public static final String MAIL_SEND_TIMEOUT_SECONDS = "mail.send.timeout.seconds";
	/**
	 * Total number of attempts after timeouts, not extra ones.
	 */
	public static final String MAIL_SEND_RETRIES = "mail.send.retries";
}
