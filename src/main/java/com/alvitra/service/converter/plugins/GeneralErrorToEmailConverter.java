/*
 * Turns any event datagram into a MailEvent whose HTML body is a two-column table of error
 * details. convert gets a MailEvent from the datagram factory, then appends rows in a fixed order:
 * timestamp and source name first. Only when the source is an ExceptionEventDatagram does it add
 * correlation ID, exception name, error code and the message of each Exception in its cause chain.
 * Every dynamic value except the class name passes through escapeHtml. Any failure in convert is
 * rethrown as a ConverterException.
 */
package com.alvitra.service.converter.plugins;

import com.alvitra.omf.mapper.ConverterException;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;

/**
 * Converter converting {@link ExceptionEventDatagram} event datagrams into {@link
 * MailEvent} datagrams with very nicely formatted text in HTML. Pretty useful for email alerts.
 */
public class GeneralErrorToEmailConverter
	implements ConverterPlugin <ImmutableEventDatagram, MailEvent>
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
		return "Converts any exception event datagrams into human readable e-mail with HTML " +
			"content.";
	}


	/**
	 * Convert message.
	 *
	 * @param source instance of the event datagram
	 * @return Mail event.
	 */
	public MailEvent convert (ImmutableEventDatagram source)
		throws ConverterException
	{
		// Factory failures map to code 5036, and any other exception, including one from a
		// moderator lookup, maps to code 3000. Either way only the original message is kept.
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

			// Opens the table and center elements that are closed after the last row, so every row
			// must be appended in between.
			body.append("<center><table border=\"0\" style=\"background-color:#C0C0C0;color:black;font-size: " +
				"10pt;font-family: arial, sans-serif;\"><tbody>");

			// This row is always written; a null timestamp prints as the text null through
			// escapeHtml.
			body.append("<tr>");
			body.append("<td style=\"background-color:#808080;color:white\"><p><b>Timestamp</b></p></td>");
			body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
				escapeHtml(source.getTimestamp()) + "</p></td>");
			body.append("</tr>");

			// The source name is found by a component lookup, then a fabric node lookup on the
			// same address, and otherwise falls back to the literal Unknown.
			Moderator moderator = RuntimeContext.getInstance().getModerator();
			FabricAddress sourceAddress = new FabricAddress(source.getEventSource());
			ComponentReference component = moderator.lookupComponent(sourceAddress);
			String sourceName = null;
			if ( component != null )
			{
				sourceName = component.getName();
			}
			else if ( (moderator.lookupFabricNode(sourceAddress)) != null )
			{
				sourceName = moderator.lookupFabricNode(sourceAddress).getName();
			}
			else
			{
				sourceName = "Unknown";
			}

			// Because the fallback is Unknown, this row is skipped only when a found component or
			// node reports a null name.
			if ( sourceName != null )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Component Name</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(sourceName) + "</p></td>");
				body.append("</tr>");
			}

			// Written only for exception datagrams that carry a non-null correlation ID.
			if ( source instanceof ExceptionEventDatagram &&
				((ExceptionEventDatagram)source).getCorrelationId() != null )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Process Correlation ID</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					escapeHtml(((ExceptionEventDatagram)source).getCorrelationId()) + "</p></td>");
				body.append("</tr>");
			}

			if ( source instanceof ExceptionEventDatagram )
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Exception Name</b></p></td>");
				// Not escaped: a simple class name is a Java identifier, or empty for an anonymous
				// class, so it holds none of the characters escapeHtml replaces.
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
					source.getClass().getSimpleName() + "</p></td>");
				body.append("</tr>");
			}

			// An empty error code string leaves this row out.
			if ( source instanceof ExceptionEventDatagram &&
			((ExceptionEventDatagram)source).getErrorCodeAsString().length() > 0)
			{
				body.append("<tr>");
				body.append("<td style=\"background-color:#808080;color:white\"><p><b>Error Code</b></p></td>");
				body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
				escapeHtml(((ExceptionEventDatagram)source).getErrorCodeAsString()) + "</p></td>");
				body.append("</tr>");
			}

			// Traverse through linked exceptions.
			if ( source instanceof ExceptionEventDatagram )
			{
				String indention = ""; boolean linked = false;
				// Walks the cause chain from the datagram itself. It stops at a null cause, at a
				// cause that is not an Exception, or at a cause pointing back to the source. For
				// example, a source caused by an IOException with no cause gives two rows: Error
				// Message, then Error Message (linked) indented by three &nbsp; entities.
				for ( Throwable throwable = (Throwable)source;
					throwable != null && throwable instanceof Exception &&
					(!linked || throwable!=source);
					linked=true )
				{
					// The loop condition ensures throwable is an Exception here.
					Exception error = (Exception)throwable;

					body.append("<tr>");
					body.append("<td style=\"background-color:#808080;color:white\"><p><b>" +
						indention + "Error Message" + (linked ? " (linked)" : "") + "</b></p></td>");
					body.append("<td style=\"background-color:#C0C0C0;color:black\"><p>" +
						escapeHtml(error.getMessage()) + "</p></td>");
					body.append("</tr>");

					throwable = error.getCause();
					// Each level adds three &nbsp; entities, so the third message in the chain is
					// indented by six.
					indention += "&nbsp;&nbsp;&nbsp;";
				}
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

		// Catch all other errors.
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
		// String.valueOf turns null into the text null, so callers may pass null values.
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for ( char c : text.toCharArray() )
		{
			// Replaces the five HTML-significant characters so data cannot alter the table markup;
			// for example x"y becomes x&quot;y.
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
