/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** A mail message: addresses, subject, body, dates and attachments. */
public class MailEvent extends IAbstractDataEvent {

    /** A file attached to a mail, with an optional content id for inline use. */
    public static class MailAttachment implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private byte[] data;
        private String mimeType;
        private String contentId;

        public MailAttachment(String name, byte[] data, String mimeType) {
            this(name, data, mimeType, null);
        }

        public MailAttachment(String name, byte[] data, String mimeType, String contentId) {
            this.name = name;
            this.data = data;
            this.mimeType = mimeType;
            this.contentId = contentId;
        }

        public String getName() { return name; }
        public byte[] getData() { return data; }
        public String getMimeType() { return mimeType; }
        public String getContentId() { return contentId; }
    }

    private List<String> to = new ArrayList<String>();
    private List<String> cc = new ArrayList<String>();
    private List<String> bcc = new ArrayList<String>();
    private List<String> from = new ArrayList<String>();
    private List<String> toAddresses = new ArrayList<String>();
    private String fromAddress;
    private String fromName;
    private String subject;
    private String body;
    private String contentType;
    private String lastMessage;
    private String signature;
    private Date sentDate;
    private Date receivedDate;
    private List<MailAttachment> attachments = new ArrayList<MailAttachment>();

    public MailEvent() {
    }

    public List<String> getTo() { return to; }
    public void setTo(List<String> to) { this.to = copy(to); }
    public List<String> getCc() { return cc; }
    public void setCc(List<String> cc) { this.cc = copy(cc); }
    public void setBcc(List<String> bcc) { this.bcc = copy(bcc); }
    public List<String> getFrom() { return from; }
    public void setFrom(List<String> from) { this.from = copy(from); }
    public void setToAddresses(List<String> toAddresses) { this.toAddresses = copy(toAddresses); }
    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setSentDate(Date sentDate) { this.sentDate = sentDate; }
    public void setReceivedDate(Date receivedDate) { this.receivedDate = receivedDate; }

    /** Lists are kept as ArrayLists of their own, so the event stays plain to serialize. */
    private static List<String> copy(List<String> list) {
        return list == null ? null : new ArrayList<String>(list);
    }

    /** An event read from XML without an attachments element has none (the list is made on first add). */
    public int getAttachmentsCount() { return attachments == null ? 0 : attachments.size(); }
    public MailAttachment getAttachment(int index) { return attachments.get(index); }
    public void addAttachment(MailAttachment attachment) {
        if (attachments == null) attachments = new ArrayList<MailAttachment>();
        attachments.add(attachment);
    }

    /** Attaches the file at path; a null mime type is guessed from the file, else application/octet-stream. */
    public void attachFile(String path, String mimeType, String contentId) throws IOException {
        File file = new File(path);
        byte[] data = Files.readAllBytes(file.toPath());
        String mime = mimeType;
        if (mime == null) mime = Files.probeContentType(file.toPath());
        if (mime == null) mime = "application/octet-stream";
        addAttachment(new MailAttachment(file.getName(), data, mime, contentId));
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return body;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
