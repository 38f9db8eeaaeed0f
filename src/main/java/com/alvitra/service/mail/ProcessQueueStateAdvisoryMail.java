/*
 * Builds a process queue state mail that puts all its content in the header cell and leaves the
 * body below it empty.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.advisory.StateAdvisory;

public class ProcessQueueStateAdvisoryMail
    extends AbstractAlvitraMail<StateAdvisory> {

  @Override
  protected void beforeCreateMailEvent() {
    if( this.getSubjectLevel() == null )
      this.setSubjectLevel( "Advisory" );
    if( this.getSubject() == null )
      this.setSubject( "Process Queue State Changed" );
  }

  @Override
  protected String getBodyHtml() {
    return "";
  }

  @Override
  protected String getTableHeaderHtml() {
    StateAdvisory notification = this.getSourceEvent();
    // For the suspended advisory, the header names the event group in bold and adds an
    // explanation. Any other advisory shows the plain table header text, without the bold
    // paragraph wrapping that the base class adds.
    if( notification.getName().equals( "qspace.ProcessQueue.Suspended" ) ) {
      return "Process Suspended: <b>" + escapeHtml( notification.getEventGroupId() ) + "</b>" +
          "</p>" +
          "<p>The process has been suspended.</p>";
    } else {
      return super.getTableHeader();
    }
  }

  private static String escapeHtml( String value ) {
    if( value == null )
      return null;
    return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
        .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }

}
