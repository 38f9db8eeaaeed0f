/*
 * Builds the mail for an exception event. It picks the default subject from the event's type and
 * lays out a two-column table of timestamp, component, exception details and the message of each
 * exception down its cause chain.
 */
package com.alvitra.service.mail;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueException;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.XMLParseException;

import java.util.ArrayList;
import java.util.List;

public class ExceptionMail
    extends AbstractAlvitraMail<ExceptionEventDatagram> {

  protected void beforeCreateMailEvent() {
    if( this.getSubjectLevel() == null )
      this.setSubjectLevel( "Exception" );
    if( this.getSubject() == null ) {
      String subject = "Framework Error";
      // The type checks run in order and the first match wins; an event that matches none keeps
      // "Framework Error".
      if( this.getSourceEvent() instanceof ClientException )
        subject = "Client Error";
      else if( this.getSourceEvent() instanceof SemanticMapperException )
        subject = "Semantic Mapper Error";
      else if( this.getSourceEvent() instanceof ProcessQueueException )
        subject = "Process Queue Error";
      else if( this.getSourceEvent() instanceof XMLParseException )
        subject = "XML Parse Error";
      this.setSubject( subject );
    }
  }

  protected String getBodyHtml() {
    StringBuffer body = new StringBuffer();
    ExceptionEventDatagram exception = this.getSourceEvent();
    List<Object[]> rows = new ArrayList<Object[]>();

    rows.add( new Object[] { "Timestamp", exception.getTimestamp() } );

    rows.add( new String[] { "Component Full Name", escapeHtml( this.getSourceComponentName() ) } );

    // Only client exceptions add this row, and it holds the connection name under the Connection
    // URL label.
    if( exception instanceof ClientException ) {
      rows.add( new String[] { "Connection URL", escapeHtml( ( (ClientException) exception ).getConnectionName() ) } );
    }

    if( exception.getCorrelationId() != null ) {
      rows.add( new String[] { "Process Correlation ID", escapeHtml( exception.getCorrelationId() ) } );
    }

    // The class-name row is always added; the error code row is added only when its text is
    // non-empty.
    rows.add( new String[] { "Exception Name", exception.getClass().getSimpleName() } );
    if( exception.getErrorCodeAsString().length() > 0 ) {
      rows.add( new String[] { "Error Code", escapeHtml( exception.getErrorCodeAsString() ) } );
    }

    // append exception message and cause
    Object exceptionObject = exception;
    boolean linked = false;
    String indention = "";
    // Follows getCause from the event itself, adding one message row per level. Each level gets
    // three more non-breaking spaces of indent, and every row after the first is marked (linked).
    // The walk ends at a null cause, at a cause that is not an Exception (an Error, for instance),
    // or when a cause points back to the event. Example: "Timeout" caused by "Refused" gives
    // "Error Message" and then an indented "Error Message (linked)".
    while( exceptionObject != null && exceptionObject instanceof Exception
           && ( !linked || exceptionObject != exception ) ) {
      Exception ex = (Exception) exceptionObject;
      rows.add( new String[] { indention + "Error Message" + ( linked ? " (linked)" : "" ), escapeHtml( ex.getMessage() ) } );
      exceptionObject = ex.getCause();
      indention += "&nbsp;&nbsp;&nbsp;";
      linked = true;
    }

    body.append( this.createTableHtml( rows ) );
    return body.toString();
  }

  private static String escapeHtml( String value ) {
    if( value == null )
      return null;
    return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
        .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }

}
