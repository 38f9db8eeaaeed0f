/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.slex.lang;

/**
 * The syntax of one DSL statement a service answers: its name (the operation the service is told)
 * and its action, the statement text that calls it, matched regardless of case and spacing.
 */
public class DSLStatementSyntax {
    private final String name;
    private String action;
    private String description;

    public DSLStatementSyntax(String name) {
        this.name = name;
        this.action = name;
    }

    public void setAction(String action) { this.action = action; }

    public void setDescription(String description) { this.description = description; }

    /** The statement that this text makes, or null when the text is not this syntax's action. */
    public DSLStatement parse(String text) {
        return text != null && words(text).equalsIgnoreCase(words(action)) ? new DSLStatement(name) : null;
    }

    private static String words(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }

    @Override
    public String toString() {
        return action + (description == null ? "" : " -- " + description);
    }
}
