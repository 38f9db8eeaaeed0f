/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.dispatcher;

import java.sql.Types;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

/**
 * One DSL operation of a service: its syntax, the conversion of a parsed statement, and the run
 * on the service object (of type T).
 */
public abstract class AbstractUserDefinedServiceDSLOperation<T> {
    protected DSLStatementSyntax syntax;

    protected void createDSLSyntax(String name) {
        syntax = new DSLStatementSyntax(name);
    }

    public DSLStatementSyntax getSyntax() { return syntax; }

    public abstract SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException;

    protected abstract SLResponse doInvoke(ServiceContext serviceContext, SLStatement statement, MFSession session,
            long timeout, T callable);

    /** A text (VARCHAR) column. */
    protected static void addColumn(RowMetaData metaData, String name) {
        metaData.addColumn(name, Types.VARCHAR);
    }

    /** Host: converts the statement and runs it on the service. */
    @SuppressWarnings("unchecked")
    public SLResponse invoke(ServiceContext serviceContext, DSLStatement statement, MFSession session, long timeout,
            Object service) throws ParsingException {
        return doInvoke(serviceContext, convertDslToSl(statement), session, timeout, (T) service);
    }
}
