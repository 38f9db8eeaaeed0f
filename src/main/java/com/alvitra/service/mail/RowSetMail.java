/*
 * Mails the RowSet carried as a data event's payload as an HTML table, adding no default level or
 * subject.
 */
package com.alvitra.service.mail;

import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.rowset.RowSet;

public class RowSetMail
    extends AbstractAlvitraMail<DataEvent> {

  protected void beforeCreateMailEvent() {}

  @Override
  protected String getBodyHtml()
      throws Exception {
    return this.createRowSetHtml( (RowSet) this.getSourceEvent().getData() );
  }
}
