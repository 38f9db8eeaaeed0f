/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service.dsl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractUserDefinedServiceDSLOperation;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/** The DSL operations of one deployed service; subclasses register them in their constructor. */
public class UserDefinedServiceDSLProvider {
    private final String name;
    private final ServiceContext context;
    private final List<AbstractUserDefinedServiceDSLOperation<?>> operations = new CopyOnWriteArrayList<>();

    public UserDefinedServiceDSLProvider(String name, ServiceContext context) {
        this.name = name;
        this.context = context;
    }

    protected void registerOperation(AbstractUserDefinedServiceDSLOperation<?> operation) {
        operations.add(operation);
    }

    /**
     * Host: answers the text when one operation's syntax takes it, running that operation on the
     * service; null when none does.
     */
    public SLResponse execute(String text, MFSession session, long timeout, Object service) throws ParsingException {
        for (AbstractUserDefinedServiceDSLOperation<?> operation : operations) {
            DSLStatement statement = operation.getSyntax().parse(text);
            if (statement != null) return operation.invoke(context, statement, session, timeout, service);
        }
        return null;
    }

    @Override
    public String toString() { return name + operations; }
}
