package com.alvitra.service.converter.plugins;

import com.alvitra.omf.mapper.ConverterException;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;

import java.util.StringTokenizer;

/**
 * Converter converting {@link DatabaseSQLException} event datagrams into {@link
 * MailEvent} datagrams with very nicely formatted text in HTML. Pretty useful for email alerts.
 */
public class DatabaseErrorToEmailConverter
	implements ConverterPlugin <DatabaseSQLException, MailEvent>
{
	/**
	 * Return the current plugin version.
	 * @return Version, simple incremental revision number.
	 */
	public int getVersion ()
	{
		return 1;
	}


	/**
	 * Get the user readable plugin description.
	 * @return Description.
	 */
	public String getDescription ()
	{
		return "Converts DatabaseSQLException datagrams into human readable e-mail with HTML " +
			"content.";
	}


	/**
	 * Convert message.
	 *
	 * @param exception exception with SQL error details
	 * @return Mail event.
	 */
	public MailEvent convert (DatabaseSQLException exception)
	throws ConverterException
	{
		// Every failure leaves as ConverterException: factory errors with code 5036, anything else
		// with 3000, keeping only the original message.
		try
		{
			// Create mail message instance. Event datagrams are created using a factory 
			// provided as a supporting service within runtime.
			MailEvent mailEvent = (MailEvent)EventDatagramFactory.getInstance().
				newEventInstance("MailEvent");

			// Set content type.
			mailEvent.setContentType("text/html");

			// Create email body message.
			StringBuffer body = new StringBuffer();
			body.append("<html><body>");

			body.append("<center><h2 style=\"font-family: arial, sans-serif;\">Error " +
										 "Details</h2></center>");

			body.append("<center><table border=\"0\" style=\"background-color:#C0C0C0;color:black;font-size: " +
										 "10pt;font-family: arial, sans-serif;\"><tbody>");

			// A name with exactly three dot-separated parts, such as "main.JDBC.orders", is split
			// into connection name, factory type and factory name rows. Any other name is shown
			// whole. StringTokenizer skips empty parts, so "a..b" counts as two parts and is shown
			// whole.
			if ( exception.getConnectionName() != null )
			{
				StringTokenizer tokenizer = new StringTokenizer(exception.getConnectionName(), ".");
				if ( tokenizer.countTokens() == 3 )
				{
					body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\" " + "width=\"30%\"><p><nobr><b>Connection Name&nbsp;&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
						escapeHtml(tokenizer.nextToken()) + "</p></td>");         
					body.append("</tr>");
					body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><b>Connection Factory Type</b></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
						escapeHtml(tokenizer.nextToken()) + "</p></td>");
					body.append("</tr>");
					body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><nobr><b>Connection Factory Name&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
						escapeHtml(tokenizer.nextToken()) + "</p></td>");
					body.append("</tr>");
				}
				else
				{
					body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"  " + "width=\"30%\"><p><nobr><b>Connection Name&nbsp;&nbsp;&nbsp;</b></nobr></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" + escapeHtml(exception.getConnectionName()) + "</p></td>");
					body.append("</tr>");
				}
			}
			else
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"  width=\"30%\"><p><nobr><b>Connection Name&nbsp;&nbsp;&nbsp;</b></nobr></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>N/A</p></td>");
				body.append("</tr>");
			}

			body.append("<tr>");
			body.append("<td style=\"background-color:#808080;color:white\"><p><b>Timestamp</b></p></td>");
			// escapeHtml turns a null value into the text "null" through String.valueOf, so a
			// missing timestamp still gets a row.
			body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
				escapeHtml(exception.getTimestamp()) + "</p></td>");
			body.append("</tr>");

			if ( exception.getComponentName() != null )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Component Name</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getComponentName()) + "</p></td>");
				body.append("</tr>");
			}

			if ( exception.getCorrelationId() != null )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Process Correlation ID</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getCorrelationId()) + "</p></td>");
				body.append("</tr>");
			}

			// Traverse through linked exceptions.
			String indention = "";
			// Each pass writes one level of the cause chain. After the first pass, the labels gain
			// three non-breaking spaces of indent and the message label gains "(linked)".
			boolean linked = false;
			while ( exception != null )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>" +
					indention + "Severity</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getSeverity()) + "</p></td>");
				body.append("</tr>");

				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>" +
					indention + "Error Code</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getErrorCodeAsString()) + "</p></td>");
				body.append("</tr>");

				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>" +
					indention + "SQL State</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getSQLState()) + "</p></td>");
				body.append("</tr>");

				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>" + indention +
					"Error Message" + (linked ? " (linked)" : "") + "</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(exception.getMessage()) + "</p></td>");
				body.append("</tr>");

				// Get and append any linked messages.
				if ( exception.getCause() != null && exception.getCause() instanceof DatabaseSQLException )
				{
					// Only a cause that is itself a DatabaseSQLException continues the chain. A
					// cause of any other type ends it, and that cause is not shown.
					exception = (DatabaseSQLException)exception.getCause();
				}
				else
				{
					// The parameter is reused as the loop cursor, so after the loop it no longer
					// refers to the original exception.
					exception = null;
				}

				indention += "&nbsp;&nbsp;&nbsp;";
				linked = true;
			}

			body.append("</tbody></table></center>");
			body.append("</body></html>");

			// Set email body.
			mailEvent.setBody(body.toString());

			// Done, return email message.
			return mailEvent;
		}
		// Catch factory related errors.
		catch ( DatagramFactoryException error )
		{
			throw new ConverterException(5036,
				error.getMessage());
		}
		// Catch all other error.
		catch ( Exception error )
		{
			throw new ConverterException(3000, error.getMessage());
		} // end try
	}


	/**
	 * Encode a value as HTML text.
	 * @param value Value to encode.
	 * @return HTML encoded text.
	 */
	private static String escapeHtml(Object value)
	{
		// Every dynamic value goes through here so that data cannot change the table markup. All
		// five HTML-significant characters are replaced, for example a<b & 'c' becomes a&lt;b
		// &amp; &#39;c&#39;. Null becomes the text "null".
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for ( char c : text.toCharArray() )
		{
			switch ( c )
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
