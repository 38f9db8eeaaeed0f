package com.alvitra.service.mail.sender;

/**
 * A mail for MailSender.sendMail: subject, body and the body's content type. A null subject
 * leaves the configured message.subject in place.
 */
public class MailEnvelope
{
	private String subject;
	private String body;
	private String contentType;

	public MailEnvelope (String subject, String body, String contentType)
	{
		this.subject = subject;
		this.body = body;
		this.contentType = contentType;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}

	public String getContentType()
	{
		return contentType;
	}
}
