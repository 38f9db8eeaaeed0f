/*
 * Pairs a parsed message's descriptor and UID with its original and attachment-free copies.
 */
package com.alvitra.service.mail.reader;

import javax.mail.Message;

public class ProcessedMessage {
	Message originalMessage;
	Message truncatedMessage;
	long messageUID;
	MailDescriptor mailDescriptor;

}
