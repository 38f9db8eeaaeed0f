/*
 * Runs a raw IMAP UID FETCH over an inclusive UID range, asking for each message's full content
 * and server internal date, and turns every returned message into a ProcessedMessage. It is meant
 * to be passed to IMAPFolder.doCommand, which supplies the protocol and calls doCommand; the
 * caller then reads the results from getMessagesMap. A message that fails to parse is logged and
 * skipped, so the map can hold fewer entries than the server returned.
 */
package com.alvitra.service.mail.reader;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.service.ServiceContext;
import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.INTERNALDATE;
import com.sun.mail.imap.protocol.UID;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class FullFetchByUIDCommand implements IMAPFolder.ProtocolCommand {
	private ServiceContext ctx;
	private long startUID;
	private long endUID;
	
	public  FullFetchByUIDCommand(ServiceContext ctx, long startUID, long endUID) {
		this.ctx = ctx;
		this.startUID = startUID;
		this.endUID = endUID;
	}
	
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		Argument args = new Argument();
		// The range is sent as "start:end", for example startUID 100 and endUID 120 give
		// "100:120".
		args.writeString(Long.toString(startUID) + ":" + Long.toString(endUID));
		args.writeAtom("(BODY[] INTERNALDATE)");
		Response[] resp = protocol.command("UID FETCH", args);
		
	    // The last response is the tagged status of the whole command; all earlier ones are
	    // untagged data.
	    Response response = resp[resp.length-1];

	    if (response.isOK()) {
	    	Properties props = new Properties();
	    	props.setProperty("mail.store.protocol", "imaps");
	    	props.setProperty("mail.mime.base64.ignoreerrors", "true");
	    	props.setProperty("mail.imap.partialfetch", "false");
	    	props.setProperty("mail.imaps.partialfetch", "false");
	    	
	    	Session session = Session.getInstance(props, null); 
	    	ByteArrayInputStream is = null;
	        for (int i = 0; i < resp.length-1; i++) { // the last response is the tagged command status
	            if (resp[i] instanceof FetchResponse) {
	                try {
	                    FetchResponse fetch = (FetchResponse) resp[i];
	                    BODY body = fetch.getItem(BODY.class);
	                    UID uid = fetch.getItem(UID.class);
	                    INTERNALDATE intDate = fetch.getItem(INTERNALDATE.class);
	                    is = body.getByteArrayInputStream();                    
	                    MimeMessage mm = new MimeMessage(session, is);
	                    ProcessedMessage prMsg = MailReaderUtils.parseMessage(ctx, mm, uid.uid);
	                    // The server's INTERNALDATE replaces the received date, because a message
	                    // parsed from a byte stream carries no received date of its own.
	                    prMsg.mailDescriptor.receivedDate = intDate.getDate();
	                    // Keyed by message sequence number, not UID, so a repeated sequence number
	                    // replaces the earlier entry.
	                    messages.put(uid.seqnum, prMsg);
	                }
	                catch (Exception e) {
	                    ctx.logError("FullFetchByUIDCommand error: " + Utils.formatException(e, "\n"));
	                }
	            }
	            
	        }
	    }
	    // Responses are handed back to the protocol's handlers even when the status was not OK,
	    // and handleResult then raises a ProtocolException for a failed status.
	    protocol.notifyResponseHandlers(resp);
	    protocol.handleResult(response);
		// Counts all untagged responses, not just fetched messages: four responses give "3".
		return "" + (resp.length-1);
	}
	
	public HashMap<Integer, ProcessedMessage> getMessagesMap() {
		return messages;
	}

	/**
	 * Filled only by doCommand and never cleared, so running the same instance twice adds to the
	 * earlier results.
	 */
	private HashMap<Integer, ProcessedMessage> messages = new HashMap<Integer, ProcessedMessage>();

}
