/*
 * Builds a mail for a process state change carried as the ProcessStateChange payload of a data
 * event. The header shows the process group and id, and the body holds view, retry and discard
 * links.
 */
package com.alvitra.service.mail;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessStateChange;
import com.alvitra.sdo.event.DataEvent;

public class ProcessStateChangeMail
    extends AbstractAlvitraMail<DataEvent> {

  @Override
  protected void beforeCreateMailEvent() {
    if( this.getSubjectLevel() == null )
      this.setSubjectLevel( "Advisory" );
    if( this.getSubject() == null )
      this.setSubject( "Process State Changed for '" +
          this.getSourceEvent().getEventGroupId() + "' queue." );
    // Because setSubject also copies the subject into the table header, this default applies only
    // when the header was cleared after a subject was set.
    if( this.getTableHeader() == null )
      this.setTableHeader( "Process State Changed." );
  }

  @Override
  protected String getTableHeaderHtml() throws Exception {
    ProcessStateChange data = (ProcessStateChange) this.getSourceEvent().getData();
    return "<p>" + this.getTableHeader() + "</p>" +
        "<p>Process: " +
        escapeHtml( data.getProcessGroupId() ) + "</p>" +
        "<p>ProcessId: " +
        escapeHtml( data.getProcessId() ) + "</p>";
  }

  private static String escapeHtml( String value ) {
    if( value == null )
      return null;
    return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
        .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }

  @Override
  protected String getBodyHtml() throws Exception {
    ProcessStateChange data = (ProcessStateChange) this.getSourceEvent().getData();
    // UNDELIVERED and UNACKNOWLEDGED pass the undelivered flag, EXPIRED passes the expired flag,
    // and any other state passes neither. The flags choose the extra sentence shown under the
    // retry and discard links.
    return createRetryDiscardHtml( data.getProcessGroupId(), data.getProcessId(),
                                   data.getState().equals( "UNDELIVERED" ) ||
                                       data.getState().equals( "UNACKNOWLEDGED" ),
                                   data.getState().equals( "EXPIRED" ) );
  }
}
