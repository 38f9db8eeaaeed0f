/*
 * Renders a TransportException datagram as an HTML MailEvent laid out as a two-column table of
 * labels and values. convert obtains the MailEvent from the event factory. It then writes, in a
 * fixed order, the connection details, the timestamp, optional component and correlation rows, the
 * severity, the error code and the message. Factory failures become ConverterException 5036, and
 * any other failure becomes 3000.
 */
package com.alvitra.service.converter.plugins;

import com.alvitra.omf.mapper.ConverterException;
import com.alvitra.omf.mapper.ConverterPlugin;

public class TransportErrorToEmailConverter implements ConverterPlugin<com.alvitra.sdo.excp.TransportException, com.alvitra.sdo.event.MailEvent>
{
	
	public int getVersion()
	{
		return 1;
	}
	
	public String getDescription()
	{
		return "Converts TransportException datagrams into human readable e-mail with HTML content.";
	}
	
	@Override
	public com.alvitra.sdo.event.MailEvent convert(com.alvitra.sdo.excp.TransportException exception) throws ConverterException
	{
		try
		{
			com.alvitra.sdo.event.MailEvent mailEvent = (com.alvitra.sdo.event.MailEvent)
				com.alvitra.sdo.event.EventDatagramFactory.getInstance().newEventInstance("MailEvent");
			mailEvent.setContentType("text/html");
	
			StringBuffer body = new StringBuffer();
			body.append("<html><body>");
			// The heading sits outside the table. The grey background is repeated in each cell,
			// with darker label cells on the left.
			body.append("<center><h2 style=\"font-family: arial, sans-serif;\">Error Details</h2></center>");
			body.append("<center><table border=\"0\" style=\"background-color:#C0C0C0;color:black;" +
				"font-size: 10pt;font-family: arial, sans-serif;\"><tbody>");
		
			// A missing connection name is shown as N/A, which has one token and so takes the
			// single-row branch below.
			String connectionName = exception.getConnectionName() == null ? "N/A" : exception.getConnectionName();
			// StringTokenizer skips empty tokens, so a..b counts as two tokens and x.y.z as three.
			java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(connectionName, ".");
			// Exactly three dot-separated parts are split into name, factory type and factory name
			// rows; for example, orders.queue.main shows orders, queue and main. Any other count
			// prints the whole name in one row.
			if(tokenizer.countTokens()==3)
			{
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\" width=\"30%\"><p><nobr><b>Connection Name&nbsp;&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + tokenizer.nextToken() + "</p></td>");
				body.append("</tr>");
		
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><b>Connection Factory Type&nbsp;&nbsp;&nbsp;</b></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + tokenizer.nextToken() + "</p></td>");
				body.append("</tr>");
		
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><nobr><b>Connection Factory Name&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>"+ tokenizer.nextToken() + "</p></td>");
				body.append("</tr>");
			}
			else
			{
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"  width=\"30%\"><p><nobr><b>Connection Name&nbsp;&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>"+ connectionName + "</p></td>");
				body.append("</tr>");
			}
			// The timestamp, severity, error code and message rows are always written. Their
			// values are concatenated without null checks, so a null getter result appears as the
			// text null.
			body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Timestamp</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getTimestamp() + "</p></td>");
			body.append("</tr>");
			// The component name and correlation id rows are left out entirely when the value is
			// null, instead of showing a placeholder.
			if(exception.getComponentName() != null)
			{
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><b>Component Name</b></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getComponentName() + "</p></td>");
				body.append("</tr>");
			}
			if(exception.getCorrelationId() != null)
			{
				body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><b>Process Correlation ID</b></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getCorrelationId() + "</p></td>");
				body.append("</tr>");
			}
			body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Severity</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getSeverity() + "</p></td>");
			body.append("</tr>");
			body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Error Code</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getErrorCodeAsString() + "</p></td>");
			body.append("</tr>");
			body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Error Message</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + exception.getMessage() + "</p></td>");
			body.append("</tr>");
			body.append("</tbody></table></center>");
			body.append("</body></html>");
		
			mailEvent.setBody(body.toString());
			return mailEvent;
		}
		catch( com.alvitra.sdo.mf.admin.DatagramFactoryException error )
		{
			// Factory failures get code 5036, set apart from every other failure, which gets 3000;
			// the advisory converter uses the same mapping.
			throw new ConverterException(5036, error.getMessage());
		}
		catch( Exception error )
		{
			throw new ConverterException(3000, error.getMessage());
		}
 
	}
	
}
