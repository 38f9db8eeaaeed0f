/*
 * Adds a "describe service" command to the mail reader's DSL. The provider registers this one
 * operation; parsing maps the text to a fixed Definition statement, and invoking it reads four
 * values from the MailReader and returns them as Property/Value rows. An SQLException while
 * building the rows turns into an error response rather than a partial table.
 */
package com.alvitra.service.mail.reader;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractUserDefinedServiceDSLOperation;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.SQLException;

public class MailReaderDSLProvider extends UserDefinedServiceDSLProvider {
    public MailReaderDSLProvider(String name, ServiceContext callable) {
        super(name, callable);
        // Without this registration the provider exposes no operation of its own.
        this.registerOperation(new DescribeServiceOperation());
    }


    static class DescribeServiceOperation extends AbstractUserDefinedServiceDSLOperation<MailReader> {
        public static final String NAME = "describe service";

        public DescribeServiceOperation() {
            super();
            // The syntax text matches NAME, so the parsed statement and the operation share the
            // same name.
            this.createDSLSyntax("describe service");
            this.syntax.setAction("DESCRIBE SERVICE");
            this.syntax.setDescription("Shows information about this service.");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException {
            // The DSL statement's content is not read; every match yields the same Definition.
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext,
              SLStatement statement,
              MFSession session,
              long timeout,
              MailReader callable)
        {
            // Rows are added in the order the user sees them.
            RowSet rowSet = new RowSet(DescribeServiceOperation.createResultDescriptor());
            try {
                rowSet.addToRowSet(new Object[] {"Mailbox Message Count", callable.getMessageCount()});
                
                rowSet.addToRowSet(new Object[] {"Last Message UID", callable.getLastMessageUID()});
                
                rowSet.addToRowSet(new Object[] {"Last Processed Message UID", callable.getLastProcessedUID()});
                
                rowSet.addToRowSet(new Object[] {"Last Processed Mesage Number", callable.getLastProcessedMessageNum()});
            } catch (SQLException e) {
                // One failed row discards the whole table; the caller gets the exception instead.
                return new SLResponse(e);
            }
            return new SLResponse(rowSet);
        }

        /**
         * Every row is a two-element array that fits these two columns, label first and value
         * second.
         */
        static RowMetaData createResultDescriptor()
        {
            RowMetaData result = new RowMetaData();
            addColumn(result, "Property");
            addColumn(result, "Value");
            return (result);
        }

        static class Definition extends AbstractSLStatement {
            public Definition() {
                // Ties the statement to the operation through the shared "describe service" name.
                super(DescribeServiceOperation.NAME);
            }
        }
    }
    
}
