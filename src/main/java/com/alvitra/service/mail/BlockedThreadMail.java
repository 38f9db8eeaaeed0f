/*
 * Builds a blocked-thread advisory mail. beforeCreateMailEvent supplies the default level and
 * subject that fillMailEvent composes, and getBodyHtml lays the advisory out as a two-column
 * table: timestamp, source component, then the traces of the blocked thread and of the thread
 * blocking it.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.advisory.BlockedThreadAdvisory;

import java.util.ArrayList;
import java.util.List;

public class BlockedThreadMail extends AbstractAlvitraMail<BlockedThreadAdvisory>
{
	@Override
	protected void beforeCreateMailEvent()
	{
		// Defaults apply only when no value was set beforehand, and setSubject also copies the
		// subject into the table header.
		if( this.getSubjectLevel() == null )
			this.setSubjectLevel( "Advisory" );
		if( this.getSubject() == null )
			this.setSubject( "Blocked Thread Advisory" );
	}

	@Override
	protected String getBodyHtml()
	{
		StringBuffer body = new StringBuffer();
		BlockedThreadAdvisory advisory = this.getSourceEvent();
		List<Object[]> rows = new ArrayList<>();
		
		rows.add( new Object[] { "Timestamp", advisory.getTimestamp() } );
		// A String[] fits this Object[] list because Java arrays are covariant, and
		// createTableHtml reads only indexes 0 and 1.
		rows.add( new String[] { "Component Full Name", this.getSourceComponentName() } );
		StringBuilder threadTrace = new StringBuilder();
		// A missing trace leaves the cell empty. Each present frame is escaped for &, < and > and
		// ends with a newline.
		if (advisory.getThreadStackTrace() != null) {
			for( StackTraceElement elem : advisory.getThreadStackTrace() ) {
				threadTrace.append( elem.toString().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ).append( '\n' );
			}
		}

		rows.add( new Object[] { "Blocked Thread (" + advisory.getThreadId()
				+ ")", threadTrace.toString() }
		);
		StringBuilder blockedByThreadTrace = new StringBuilder();
		if (advisory.getBlockedByThreadStackTrace() != null) {
			for( StackTraceElement elem : advisory.getBlockedByThreadStackTrace() ) {
				blockedByThreadTrace.append( elem.toString().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ).append( '\n' );
			}
		}

		rows.add( new Object[] { "Blocked By Thread ("
				+ advisory.getBlockedByThreadId() + ")", blockedByThreadTrace.toString() }
		);

		body.append( this.createTableHtml( rows ) );
		return body.toString();
	}
}
