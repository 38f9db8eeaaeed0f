/*
 * Builds a mail for a database SQL error. The body is a two-column table of connection, timestamp,
 * component and correlation details, followed by one group of severity, code, SQL state and
 * message rows for each exception in the cause chain. beforeCreateMailEvent supplies the Exception
 * level and Database SQL Error subject when none were set.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.excp.DatabaseSQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DatabaseSQLExceptionMail extends
		AbstractAlvitraMail<DatabaseSQLException>
{

	@Override
	protected void beforeCreateMailEvent()
	{
		if( this.getSubjectLevel() == null )
			this.setSubjectLevel( "Exception" );
		if( this.getSubject() == null )
			this.setSubject( "Database SQL Error" );
	}

	@Override
	protected String getBodyHtml()
	{
		StringBuffer body = new StringBuffer();
		DatabaseSQLException exception = this.getSourceEvent();
		List<Object[]> rows = new ArrayList<>();

		StringTokenizer tokenizer = new StringTokenizer(
				exception.getConnectionName(), "." );
		// Exactly three dot-separated parts become name, factory type and factory name rows; any
		// other count keeps the whole name in one row.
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
					escapeHtml( exception.getConnectionName() ) } );
		}

		rows.add( new String[] { "Timestamp",
				exception.getTimestamp().toString() } );

		// The component name and correlation ID rows appear only when those values are present.
		if( exception.getComponentName() != null )
			rows.add( new String[] { "Component Name",
					escapeHtml( exception.getComponentName() ) } );

		rows.add( new String[] { "Component Full Name",
				escapeHtml( this.getSourceComponentName() ) } );

		if( exception.getCorrelationId() != null )
			rows.add( new String[] { "Process Correlation ID",
					escapeHtml( exception.getCorrelationId() ) } );

		// extract errors
		String indention = "";
		boolean linked = false;
		// Walks the cause chain while each cause is itself a DatabaseSQLException; a cause of any
		// other type ends the walk and is not shown. Each level is indented by three more
		// non-breaking spaces, and every level after the first has its message marked (linked). So
		// a top exception with one SQL cause gives two groups of four rows, the second indented by
		// three spaces.
		while( exception != null )
		{
			rows.add( new Object[] { indention + "Severity",
					exception.getSeverity() } );
			rows.add( new Object[] { indention + "Error Code",
					escapeHtml( exception.getErrorCodeAsString() ) } );
			rows.add( new Object[] { indention + "SQL State",
					escapeHtml( exception.getSQLState() ) } );
			rows.add( new Object[] {
					indention + "Error Message" + ( linked ? " (linked)" : "" ),
					escapeHtml( exception.getMessage() ) } );

			if(exception.getCause()!= null && exception.getCause() instanceof DatabaseSQLException){
				exception = (DatabaseSQLException)exception.getCause();
			}else{
				exception = null;
			}
			indention += "&nbsp;&nbsp;&nbsp;";
			linked = true;
		}

		body.append( this.createTableHtml( rows ) );
		return body.toString();
	}

	private static String escapeHtml( String value )
	{
		if( value == null )
			return null;
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}
}
