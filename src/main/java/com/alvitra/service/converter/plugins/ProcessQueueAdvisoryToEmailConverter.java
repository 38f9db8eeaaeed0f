/*
 * Turns a process queue state advisory into an HTML MailEvent. convert obtains a MailEvent from
 * the event factory and attaches a GIF read from the classpath as an inline image. It then builds
 * a one-row table whose image cell refers to that attachment; the text cell is added only for the
 * suspended event id. Factory failures become ConverterException 5036, and any other failure
 * becomes 3000.
 */
package com.alvitra.service.converter.plugins;

import com.alvitra.omf.mapper.ConverterException;
import com.alvitra.omf.mapper.ConverterPlugin;

public class ProcessQueueAdvisoryToEmailConverter implements ConverterPlugin<com.alvitra.sdo.advisory.StateAdvisory, com.alvitra.sdo.event.MailEvent>
{
	
	public int getVersion()
	{
		return 1;
	}
	
	public String getDescription()
	{
		return "Converts process queue advisories into human readable e-mail with HTML content.";
	}
	
	@Override
	public com.alvitra.sdo.event.MailEvent convert(com.alvitra.sdo.advisory.StateAdvisory notification) throws ConverterException
	{		
		try
		{
			com.alvitra.sdo.event.MailEvent mailEvent = (com.alvitra.sdo.event.MailEvent)
				com.alvitra.sdo.event.EventDatagramFactory.getInstance().newEventInstance("MailEvent");
			mailEvent.setContentType("text/html");
		
			StringBuffer body = new StringBuffer();
			body.append("<html><body>");
			
			// Embedded Image
			String attachmentName = "rs_error.gif";
			String resourceFileName = "/com/alvitra/service/converter/plugins/rs_error.gif";
			java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
			// The whole resource is copied into memory in 4096-byte chunks. If the resource is
			// absent, getResourceAsStream yields null, the first read throws, and the failure
			// comes out as code 3000.
			try( java.io.InputStream fis = ProcessQueueAdvisoryToEmailConverter.class.getResourceAsStream(resourceFileName) )
			{
				byte[] BUFFER = new byte[4096];
				int count = 0;
				while( (count = fis.read(BUFFER)) > 0 )
					output.write(BUFFER, 0, count);
			}
			
			// The attachment id <img1> is what the cid:img1 image source below points to, so the
			// two must change together.
			com.alvitra.sdo.event.MailEvent.MailAttachment attachment = new com.alvitra.sdo.event.MailEvent.MailAttachment(
				attachmentName, output.toByteArray(), null, "<img1>");
			mailEvent.addAttachment(attachment);
			
			// HTML Table and content
			body.append("<center><table style=\"background-color:white;color:black;font-size: 10pt;font-family: arial, sans-serif;\"><tbody>");
			body.append("<tr>");
				body.append("<td width=\"100\"><img src=\"cid:img1\" height=\"100\" width=\"100\"></img></td>");
			String action = "";
			if(notification.getEventId().equals("qspace.ProcessQueue.Suspended"))
			action ="Suspended";
		
			// Example: collection Orders.Process gives Process Suspended : <b>Orders</b>, and
			// collection Billing gives Process Queue Suspended : <b>Billing</b>. Without a
			// collection the label stays Process Suspended. The cut is made at the first
			// occurrence of .Process, not necessarily the trailing one.
			String processName = "Process " + action;
			if(notification.getProperty("collection")!=null)
			{
				processName = notification.getProperty("collection");
				if(processName.endsWith(".Process"))
					processName = "Process " + action + " : <b>"+processName.substring(0,processName.indexOf(".Process")) + "</b>";
				else
					processName = "Process Queue " + action + " : <b>"+processName + "</b>";
			}
			if (notification.getEventId().equals("qspace.ProcessQueue.Suspended")){
				body.append("<td width=\"500\"><p>" + processName + "</b></p><p>The process has been suspended because there is undelivered message.</p></td>");
			}
			body.append("</tr>");
			body.append("</tbody></table></center>");
			body.append("</body></html>");
		
			mailEvent.setBody(body.toString());
		
			return mailEvent;
		}
		catch( com.alvitra.sdo.mf.admin.DatagramFactoryException error )
		{
			throw new ConverterException(5036, error.getMessage());	
		}
		catch( Exception error )
		{
			throw new ConverterException(3000, error.getMessage());
		}
	}
}
