/*
 * Converts a javax.mail Message into a ProcessedMessage: headers and address lists go into a
 * MailDescriptor, then a copy of the message is walked for its text body and attachments.
 * parseMessage drives the flow, fillMailEventBody picks a strategy by MIME type, and
 * getBodyFromMimeMultipart and getTextFromBodyPart recurse through nested multiparts. Attachment
 * parts are copied into the descriptor and removed from the copy, which becomes the truncated
 * message while the original is kept as well.
 */
package com.alvitra.service.mail.reader;

import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sef.service.ServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailReaderUtils {

	/**
	 * Never throws; on any failure it logs and returns a ProcessedMessage whose fields are still
	 * null and whose UID is 0.
	 */
	public static ProcessedMessage parseMessage(ServiceContext ctx, Message message, long uid) {
		ProcessedMessage pmsg = new ProcessedMessage();
		try {
			ctx.logDebug("Parse message...");			
			MailDescriptor desc = new MailDescriptor();
			desc.subject = message.getSubject();
			desc.contentType = message.getContentType();
			desc.sentDate = message.getSentDate();
			desc.receivedDate = message.getReceivedDate();

			ctx.logDebug("Fill recipietns fields...");
			List<String> from = new ArrayList<String>();
			Address[] senders = message.getFrom();
			// A null address array leaves the descriptor field null rather than set to an empty
			// list.
			if (senders != null) {
				for (Address address : senders) {
					from.add(address.toString());
				}
				desc.from = from;
			}

			List<String> to = new ArrayList<String>();
			Address[] recipientTo = message.getRecipients(Message.RecipientType.TO);
			if (recipientTo != null) {
				for (Address address : recipientTo) {
					to.add(address.toString());
				}
				desc.to = to;
			}

			List<String> cc = new ArrayList<String>();
			Address[] recipientCc = message.getRecipients(Message.RecipientType.CC);
			if (recipientCc != null) {
				for (Address address : recipientCc) {
					cc.add(address.toString());
				}
				desc.cc = cc;
			}

			List<String> bcc = new ArrayList<String>();
			Address[] recipientBcc = message.getRecipients(Message.RecipientType.BCC);
			if (recipientBcc != null) {
				for (Address address : recipientBcc) {
					bcc.add(address.toString());
				}
				desc.bcc = bcc;
			}
			ctx.logDebug("Fill body and attachments...");
			// Works on a copy so that removing attachments leaves the original untouched; a
			// Message that is not a MimeMessage fails this cast and ends in the catch below.
			MimeMessage mimeMessage = new MimeMessage((MimeMessage) message);
			fillMailEventBody(ctx, desc, mimeMessage);
			// Updates the copy's headers after its parts were removed.
			mimeMessage.saveChanges();
			ctx.logDebug("Message has been parsed.");
			pmsg.mailDescriptor = desc;
			pmsg.originalMessage = message;
			pmsg.truncatedMessage = mimeMessage;
			pmsg.messageUID = uid;
			return pmsg;
		} catch (Exception ex) {
			ctx.logError("Failed to send Mail Event. " + Utils.formatException(ex, "\n"));
		}
		
		return pmsg;
	}
    
	public static void fillMailEventBody(ServiceContext ctx, MailDescriptor desc, Message message) 
	throws IOException, MessagingException, SecurityViolationException {
		// The context class loader is swapped so that the activation framework can find content
		// handlers, and the finally block restores it even when parsing fails.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(RuntimeContext.getInstance().getSystemClassLoaderChain());
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			// Registers the mail content handlers explicitly so getContent returns Strings and
			// MimeMultipart objects instead of raw streams.
			mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
			mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
			mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

			if (message.isMimeType("text/plain")) {
				ctx.logDebug("Email Message MIME Type is text/plain");
				desc.body = message.getContent().toString();
			} else if (message.isMimeType("multipart/*")) {
				ctx.logDebug("Email Message MIME Type is multipart/*");

				// A multipart message is expected to yield a MimeMultipart; any other object here
				// raises a ClassCastException.
				MimeMultipart mimeMultipart = (MimeMultipart)message.getContent();
				desc.body = getBodyFromMimeMultipart(ctx, desc, mimeMultipart);

			} else {
				ctx.logDebug("Email Message MIME Type is unknown");
				desc.body = message.getContent().toString();
			}
		}
		finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}


	public static String getBodyFromMimeMultipart(ServiceContext ctx, MailDescriptor desc, MimeMultipart mimeMultipart) 
	throws IOException, MessagingException, SecurityViolationException {
		String body = "";
		int count = mimeMultipart.getCount();
		// An empty multipart is an error rather than an empty body.
		if (count == 0) {
			throw new MessagingException("Multipart with no body parts not supported.");
		}

		// Only the last alternative is read, so no attachments are collected or removed inside a
		// multipart/alternative.
		boolean multipartAlt = new ContentType(mimeMultipart.getContentType()).match("multipart/alternative");
		if (multipartAlt) {
			// alternatives appear in an order of increasing 
			// faithfulness to the original content, so the last one is used
			body = getTextFromBodyPart(ctx, desc, mimeMultipart.getBodyPart(count - 1)); 
		}
		else {
			// Attachment parts are gathered here and removed only after the loop, because removing
			// them during it would shift the indexes still being read.
			ArrayList<BodyPart> bodyParts = new ArrayList<BodyPart>();
			for (int i = 0; i < count; i++) {
				BodyPart bodyPart = mimeMultipart.getBodyPart(i);
				// Text from every part is joined with no separator, including a text part that is
				// also an attachment.
				body += getTextFromBodyPart(ctx, desc, bodyPart);
				
				String disposition = bodyPart.getDisposition();

				if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
					ctx.logDebug("Add attachment to MailEvent...");

					String fileName = bodyPart.getFileName();
					String contentType = bodyPart.getContentType();
					// Drops parameters, for example "application/pdf; name=a.pdf" gives
					// "application/pdf".
					String mimeType = contentType.split(";")[0].trim();
					InputStream is = bodyPart.getInputStream();
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int length = 0;
					// The input stream is closed even if reading fails.
					try {
						while ( (length = is.read(buffer)) != -1) {
							os.write(buffer, 0, length);
						}
					} finally {
						is.close();
					}
					os.flush();
					os.close();
					byte[] bytes = os.toByteArray();
					MailEvent.MailAttachment attachment = new MailEvent.MailAttachment(fileName, bytes, mimeType);
					desc.attachments.add(attachment);
					bodyParts.add(bodyPart);
				}
			}
			
			// remove the attachment parts from the message
			for( BodyPart attachmentPart : bodyParts ) {
				// Each part is removed from its own parent, so this also works for parts of nested
				// multiparts.
				attachmentPart.getParent().removeBodyPart(attachmentPart);
			}
		} // if not multipart/alternative
		return body;
	}

	public static String getTextFromBodyPart(ServiceContext ctx, MailDescriptor desc, BodyPart bodyPart) 
	throws IOException, MessagingException, SecurityViolationException {
		String result = "";
		// Both text types are returned as is; HTML markup is not stripped.
		if (bodyPart.isMimeType("text/plain")) {
			ctx.logDebug("BodyPart is text/plain");
			result = (String) bodyPart.getContent();
		} else if (bodyPart.isMimeType("text/html")) {
			ctx.logDebug("BodyPart is text/html");
			result = (String) bodyPart.getContent();
		} else if (bodyPart.getContent() instanceof MimeMultipart) {
			ctx.logDebug("BodyPart is MimeMultipart");
			result = getBodyFromMimeMultipart(ctx, desc, (MimeMultipart)bodyPart.getContent());
		}
		return result;
	}
}
