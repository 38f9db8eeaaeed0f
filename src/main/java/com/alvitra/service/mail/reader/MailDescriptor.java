/*
 * Holds the fields pulled from one mail; an address list stays null when its header is absent, and
 * attachments start empty.
 */
package com.alvitra.service.mail.reader;

import com.alvitra.sdo.event.MailEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailDescriptor {
	String subject;
	String contentType;
	Date sentDate;
	Date receivedDate;
	List<String> from;
	List<String> to;
	List<String> cc;
	List<String> bcc;
	String body;
	
	ArrayList<MailEvent.MailAttachment> attachments = new ArrayList<MailEvent.MailAttachment>();
	
}
