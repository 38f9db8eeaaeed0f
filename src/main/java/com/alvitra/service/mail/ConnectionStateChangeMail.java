/*
 * Builds a connection state change mail whose body is a two-column table describing the
 * connection, its source component and its new state. The defaults from beforeCreateMailEvent feed
 * the subject that fillMailEvent composes, and free-text values pass through escapeHtml before
 * createTableHtml embeds them.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConnectionStateChangeMail extends
		AbstractAlvitraMail<ConnectionStateChangeAdvisory>
{

	@Override
	protected void beforeCreateMailEvent()
	{
		if( this.getSubjectLevel() == null )
			this.setSubjectLevel( "Advisory" );
		if( this.getSubject() == null )
			this.setSubject( "Connection State Change Notification" );
	}

	@Override
	protected String getBodyHtml()
	{
		StringBuffer body = new StringBuffer();
		ConnectionStateChangeAdvisory notification = this.getSourceEvent();
		List<Object[]> rows = new ArrayList<>();
		if( notification.getConnectionName() != null )
		{
			StringTokenizer tokenizer = new StringTokenizer(
					notification.getConnectionName(), "." );
			// A dotted name of exactly three parts is split into rows, so "orders.jms.primary"
			// gives name "orders", factory type "jms" and factory name "primary". StringTokenizer
			// drops empty tokens, so "a..b" counts as two and takes the single-row path.
			if( tokenizer.countTokens() == 3 )
			{
				rows.add( new String[] { "Connection Name",
						escapeHtml( tokenizer.nextToken() ) } );
				rows.add( new String[] { "Connection Factory Type",
						escapeHtml( tokenizer.nextToken() ) } );
				rows.add( new String[] { "Connection Factory Name",
						escapeHtml( tokenizer.nextToken() ) } );
			} else
			{
				rows.add( new String[] { "Connection Name",
						escapeHtml( notification.getConnectionName() ) } );
			}
		} else
		{
			rows.add( new String[] { "Connection Name", "N/A" } );
		}

		rows.add( new String[] { "Connection URL",
				escapeHtml( notification.getConnectionUrl() ) } );
		rows.add( new String[] { "Timestamp",
				notification.getTimestamp().toString() } );
		rows.add( new String[] { "Component Name",
				escapeHtml( notification.getComponentName() ) } );
		rows.add( new String[] { "Component Full Name",
				escapeHtml( getSourceComponentName() ) } );

		String stateColor = "green";
		// CONNECTED shows green, CLOSED red, and any other state amber.
		if( notification.getState() == ConnectionState.CONNECTED )
		{
			stateColor = "green";
		} else if( notification.getState() == ConnectionState.CLOSED )
		{
			stateColor = "red";
		} else
		{
			stateColor = "#FFC900";
		}
		// The state cell is not escaped because it carries its own paragraph markup.
		rows.add( new String[] { "State", "<p style='color:" + stateColor + "'>"
				+ notification.getState().toString() + "</p>" } );

		rows.add( new String[] { "Message", escapeHtml( notification.getMessage() ) } );

		body.append( this.createTableHtml( rows ) );
		return body.toString();
	}

	private static String escapeHtml( String value )
	{
		if( value == null )
			return null;
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped a second time. A null value stays null, which the table prints as "null".
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}
}
