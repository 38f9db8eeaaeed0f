package com.alvitra.service.mail;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.service.converter.ConverterPluginException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Base for HTML notification mails built from one source event. Subclasses supply the body through
 * getBodyHtml and may fill in default subject values in beforeCreateMailEvent.
 */
public abstract class AbstractAlvitraMail<T extends ImmutableEventDatagram>
{
	private String environmentType;

	private String subjectLevel;

	private String subject;

	private String recipients;

	private String imagePath;

	/**
	 * Content id that links the attached image to the img tag in the header. attachFile and
	 * createMailBody both read it, so the two always match.
	 */
	private String imageCid = "imagecid";

	private String tableHeader;

	private T sourceEvent;

	private String retryDiscardUrl;

    /**
     * Constructor
     */
	protected AbstractAlvitraMail()
	{
	}

    /**
     * Get the environment type.
     * @return String of environment type
     */
	public String getEnvironmentType()
	{
		return environmentType;
	}

    /**
     * Set the environment type.
     * @param environmentType  The environment type
     */
	public void setEnvironmentType( String environmentType )
	{
		this.environmentType = environmentType;
	}

    /**
     * Get the subject level of the mail.
     * @return string of subject level type.
     */
	public String getSubjectLevel()
	{
		return subjectLevel;
	}

    /**
     * Set the subject level of the mail.
     * @param subjectLevel  The subject level
     */
	public void setSubjectLevel( String subjectLevel )
	{
		this.subjectLevel = subjectLevel;
	}

    /**
     * Get the subject of the mail.
     * @return string represents the subject of the mail.
     */
	public String getSubject()
	{
		return subject;
	}

    /**
     * Set the subject of the mail.
     * @param subject The subject of the mail
     */
	public void setSubject( String subject )
	{
		// Setting the subject also overwrites the table header, so a custom header must be set
		// after the subject.
		this.subject = subject;
		setTableHeader( subject );
	}

	public String getRecipients()
	{
		return recipients;
	}

	public void setRecipients( String recipients )
	{
		this.recipients = recipients;
	}

    /**
     * Get the image path.
     * @return string represents of path of the image.
     */
	public String getImagePath()
	{
		return imagePath;
	}

    /**
     * Set the image path.
     * @param imagePath   The image path.
     */
	public void setImagePath( String imagePath )
	{
		this.imagePath = imagePath;
	}

    /**
     * Get current content id.
     * @return  A string represents the content id.
     */
	public String getImageCid()
	{
		return imageCid;
	}

    /**
     * Set the content id.
     * @param imageCid  The image content id.
     */
	public void setImageCid( String imageCid )
	{
		this.imageCid = imageCid;
	}

    /**
     * Get the table header.
     * @return  A string represents of table header.
     */
	public String getTableHeader()
	{
		return tableHeader;
	}

	public void setTableHeader( String tableHeader )
	{
		this.tableHeader = tableHeader;
	}

	public T getSourceEvent()
	{
		return sourceEvent;
	}

	public void setSourceEvent( T sourceEvent )
	{
		this.sourceEvent = sourceEvent;
	}

	public String getRetryDiscardUrl()
	{
		return retryDiscardUrl;
	}

	public void setRetryDiscardUrl( String retryDiscardUrl )
	{
		this.retryDiscardUrl = retryDiscardUrl;
	}

    /**
     * Hook called before the mail event is filled.
     * @throws Exception
     */
	protected void beforeCreateMailEvent() throws Exception
	{
	}

    /**
     * Fill the mail event.
     * @param mailEvent  The mail type event.
     * @return   The mail type event.
     * @throws Exception
     */
	public MailEvent fillMailEvent( MailEvent mailEvent ) throws Exception
	{
		// Runs first so that subclass defaults for level and subject exist before the subject line
		// is built, e.g. "PROD: [Advisory] Blocked Thread Advisory". Any part still null prints as
		// "null".
		beforeCreateMailEvent();
		mailEvent.setSubject( getEnvironmentType() + ": [" + getSubjectLevel() + "] " + getSubject() );
		// Recipients are a comma-separated list split without trimming, so "a, b" yields " b" with
		// a leading space. A null or empty list stops the mail with an exception.
		if( recipients != null && recipients.length() != 0 )
		{
			mailEvent.setTo( Arrays.asList( recipients.split( "," ) ) );
		}
		else
		{
			throw new Exception( "Recipients not set." );
		}
		mailEvent.setContentType( "text/html" );
		if( getImagePath() != null )
		{
			try
			{
				// A failed attachment is only logged and the mail is still built. The img tag
				// keeps referring to the content id.
				mailEvent.attachFile( getImagePath(), null, getImageCid() );
			}
			catch( Exception e )
			{
				Trace.logError( this, "Failed to attach image. Cause: " + e.getMessage() );
			}
		}

		// Create the body
		mailEvent.setBody( createMailBody() );

		return mailEvent;
	}

    /**
     * Create mail body.
     * @return String of the mail body
     * @throws Exception
     */
	private final String createMailBody() throws Exception
	{
		// Layout: a header table with the image in a cell spanning two rows, the header HTML
		// beside it and a fixed notice below it, then the subclass body.
		StringBuilder body = new StringBuilder();

		body.append( "<html><body>\n" );
		body.append( "<div style='width: 700px'>\n" );
		body.append( "<table style='background-color:white;color:black;font-size:10pt;font-family: arial, sans-serif;border: 1px solid gray;border-collapse: collapse;'>\n" );
		body.append( "<tbody><tr><td rowspan='2'><img src='cid:" + getImageCid()
				+ "' height='100' width='100'></img></td>\n" );
		body.append( "<td width='100%' style='padding-left:15px;border: 1px solid gray;border-collapse: collapse;' height='70'>\n" );
		body.append( getTableHeaderHtml() );
		body.append( "</td></tr><tr><td style='padding-left:15px;border: 1px solid gray;border-collapse: collapse; font-size:6pt;'>\n" );
		body.append( "This error or status message is generated by the Northwind Operations Console and is intended for viewing by designated recipients and support personnel. "
				+ "If you are not an authorized recipient, please disregard this message. For further information contact <a href='www.vendor.example'>www.vendor.example</a>\n" );
		body.append( "</td></tr>\n" );
		body.append( "</tbody></table>\n" );

		body.append( "<br/>\n" );

		// Insert user body html
		body.append( getBodyHtml() );

		body.append( "</div>\n" );
		body.append( "</body></html>\n" );

		return body.toString();
	}

    /**
     * Get the table header.
     * @return A string represents of the table header html.
     * @throws Exception
     */
	protected String getTableHeaderHtml() throws Exception {
        return "<b><p>" + getTableHeader() + "</p></b>\n";
    }

    /**
     * Get the body html.
     * @return  A string represents of the body html.
     * @throws Exception
     */
	protected abstract String getBodyHtml() throws Exception;

    /**
     * Get the source component name.
     * @return A string of the source component name
     */
	protected String getSourceComponentName()
	{
		// Returns "Unknown" when the runtime is inactive, the event has no source address, or no
		// component or fabric node matches it. The component lookup is tried first. A source event
		// is required while the runtime is active.
		String sourceName = "Unknown";
		if( RuntimeState.isActive() )
		{
			byte[] eventSource = sourceEvent.getEventSource();
			if( eventSource != null ) {
				FabricAddress source = new FabricAddress( sourceEvent.getEventSource() );

				Object component = RuntimeContext.getInstance().getModerator().lookupComponent( source );
				if( component == null ) {
					component = RuntimeContext.getInstance().getModerator().lookupFabricNode( source );
				}

				if( component != null ) {
					sourceName = ( ( NamedObject ) component ).getName();
				}
			}
		}

		return sourceName;
	}

    /**
     * Create a string of table html.
     * @param rows The row object of the table.
     * @return String of table with the rows.
     */
	protected String createTableHtml( List<Object[]> rows )
	{
		// Each row is an array whose element 0 is the label and element 1 is the value; further
		// elements are ignored. Both are written as given through concatenation, so callers escape
		// text beforehand and null prints as "null".
		StringBuilder table = new StringBuilder();
		table.append( "<table border='0' style='background-color:#C0C0C0;color:black;font-size: 10pt;font-family: arial, sans-serif;' width='100%'><tbody>\n" );
		for( int i = 0; i < rows.size(); i++ )
		{
			table.append( "<tr>\n" );
			table.append( "<td style='background-color:#808080;color:white' width='25%'><p><nobr><b>" + rows.get( i )[0]
					+ "</b></nobr></p></td>\n" );
			table.append( "<td style='background-color:#C0C0C0;color:black'><p>" + rows.get( i )[1] + "</p></td>\n" );
			table.append( "</tr>\n" );
		}
		table.append( "</tbody></table>" );
		return table.toString();
	}

    /**
     * Adapt the row data to a suitable row set table.
     * @param rowSet    The row data set.
     * @return  The adapted table as string
     * @throws Exception
     */
	protected String createRowSetHtml( RowSet rowSet ) throws Exception
	{
		// Column names and cell values are HTML-escaped here. Null values print as "null" through
		// String.valueOf.
		StringBuffer body = new StringBuffer();
		body.append( "<table border='0' width='100%' style='background-color:#F0F0F0;color:black;font-size: 10pt;font-family: arial, sans-serif;'><tbody>" );

		// Column header names
		RowMetaData descriptor = rowSet.getRowMetaData();
		try
		{
			body.append( "<tr style='background-color:#808080;color:white'>" );
			for( String column : descriptor.getColumnNames() )
			{
				body.append( "<th>" + String.valueOf( column ).replace( "&", "&amp;" ).replace( "<", "&lt;" )
						.replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" ) + "</th>" );
			}
			body.append( "</tr>" );
		}
		catch( Exception error )
		{
			throw new ConverterPluginException( error.getMessage() );
		}

		// Columns and data
		try
		{
			// Rewinds the cursor so every row is rendered even if the row set was read before.
			// Column indexes run from 1, as in JDBC.
			rowSet.beforeFirst();
			while( rowSet.next() )
			{
				body.append( "<tr>" );
				for( int iter = 1; iter <= descriptor.getColumnCount(); ++iter )
				{
					body.append( "<td align='center'>" + String.valueOf( rowSet.getObject( iter ) ).replace( "&", "&amp;" )
							.replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" )
							+ "</td>" );
				}
				body.append( "</tr>" );
			}
		}
		catch( SQLException error )
		{
			throw new ConverterPluginException( "Failed to extract data from RowSet. Cause: " + error.getMessage() );
		}

		body.append( "</tbody></table>" );
		return body.toString();

	}

    /**
     * Create a retry and discard html document.
     * @param processGroupId    The process group id
     * @param processId     The process id
     * @param isUndelivered     The undelivered flag
     * @param isExpired     The expired flag
     * @return  String of html text.
     */
	protected String createRetryDiscardHtml( String processGroupId , String processId , boolean isUndelivered ,
			boolean isExpired )
	{
		StringBuilder body = new StringBuilder();
		// Each link is the configured URL, then "?action=" and view, retry or discard, then both
		// ids URL-encoded as UTF-8. For example, group "q 1" and id "7" give
		// "...?action=retry&processType=q+1&processId=7". A null id is encoded as the text "null".
		String urlPrefix = retryDiscardUrl + "?action=";
        String urlPostfix;
        try
        {
            urlPostfix = "&processType=" + URLEncoder.encode( String.valueOf( processGroupId ), "UTF-8" ) +
                    "&processId=" + URLEncoder.encode( String.valueOf( processId ), "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException( e );
        }
		body.append( "<div style='background-color:white;color:black;font-size: 10pt;font-family: arial, sans-serif;'>" );
		body.append( "<p><a href='" + urlPrefix + "view" + urlPostfix + "'>View Process Request</a></p>" );
		body.append( "<p>Displays the process request that caused this error.</p>" );

		body.append( "<p><a href='" + urlPrefix + "retry" + urlPostfix + "'>Retry Process</a></p>" );
		body.append( "<p>The retry option allows you to resubmit the  process and retry the operation.<br/>" );

		// Undelivered takes precedence over expired when both are set. With neither set, the
		// paragraph is just closed.
		if( isUndelivered )
		{
			body.append( "This option will automatically re-start the suspended process queue.</p>" );
		}
		else if( isExpired )
		{
			body.append( "This option will fail if the process queue is suspended.</p>" );
		}
		else
		{
			body.append( "</p>" );
		}

		body.append( "<p><a href='" + urlPrefix + "discard" + urlPostfix + "'>Discard Process</a></p>" );
		body.append( "<p>The discard option allows you discard the process from the queue.  The process<br/>"
				+ "will be marked as discarded and will be tried again.  Further retry attempts are <br/>"
				+ "not possible. " );

		if( isUndelivered )
		{
			body.append( "This option will automatically re-start the suspended process queue.</p>" );
		}
		else if( isExpired )
		{
			body.append( "This option will fail if the process queue is suspended.</p>" );
		}
		else
		{
			body.append( "</p>" );
		}

		body.append( "</div>" );
		return body.toString();
	}
}
