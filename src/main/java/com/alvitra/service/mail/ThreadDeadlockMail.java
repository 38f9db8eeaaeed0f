/*
 * Builds a thread deadlock advisory mail. It supplies a default Advisory level and subject, and
 * its body is a two-column table of the timestamp, the source component and the stack trace of
 * each of the two deadlocked threads.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;

import java.util.ArrayList;
import java.util.List;

public class ThreadDeadlockMail extends AbstractAlvitraMail<ThreadDeadlockAdvisory>
{
	@Override
	protected void beforeCreateMailEvent()
	{
		if( this.getSubjectLevel() == null )
			this.setSubjectLevel( "Advisory" );
		if( this.getSubject() == null )
			this.setSubject( "Thread Deadlock Advisory" );
	}

	@Override
	protected String getBodyHtml()
	{
		StringBuffer body = new StringBuffer();
		ThreadDeadlockAdvisory advisory = this.getSourceEvent();
		List<Object[]> rows = new ArrayList<>();

		rows.add( new Object[] { "Timestamp", advisory.getTimestamp() } );
		rows.add( new String[] { "Component Full Name", this.getSourceComponentName() } );
		StringBuilder firstThreadTrace = new StringBuilder();
		// Each frame is escaped for &, < and > and put on its own line, so a three-frame trace
		// gives three newline-ended lines in one cell.
		for( StackTraceElement elem : advisory.getFirstThreadStackTrace() ) {
			firstThreadTrace.append( elem.toString().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ).append( '\n' );
		}

		// The thread id goes into the label, for example "First Thread (42)".
		rows.add( new Object[] { "First Thread (" + advisory.getFirstThreadId()
				+ ")", firstThreadTrace.toString() }
		);
		StringBuilder secondThreadTrace = new StringBuilder();
		for( StackTraceElement elem : advisory.getSecondThreadStackTrace() ) {
			secondThreadTrace.append( elem.toString().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ).append( '\n' );
		}

		rows.add( new Object[] { "Second Thread ("
				+ advisory.getSecondThreadId() + ")", secondThreadTrace.toString() }
		);

		body.append( this.createTableHtml( rows ) );
		return body.toString();
	}

}
