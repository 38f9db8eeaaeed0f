/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

/** The DSL syntaxes of one service type; added syntaxes take statements once saved. */
public class DSLSyntaxFactory {
    private final List<DSLStatementSyntax> added = new ArrayList<>();
    private final List<DSLStatementSyntax> saved = new CopyOnWriteArrayList<>();

    public synchronized void addDSLSyntax(DSLStatementSyntax syntax) { added.add(syntax); }

    public synchronized void save() {
        saved.addAll(added);
        added.clear();
    }

    /** Host: the statement a saved syntax makes of this text, or null. */
    public DSLStatement parse(String text) {
        for (DSLStatementSyntax syntax : saved) {
            DSLStatement statement = syntax.parse(text);
            if (statement != null) return statement;
        }
        return null;
    }
}
