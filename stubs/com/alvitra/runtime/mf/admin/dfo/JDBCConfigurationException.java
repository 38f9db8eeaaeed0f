/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.dfo;

/** A JDBC factory or connection that its configuration cannot produce. */
public class JDBCConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
    public JDBCConfigurationException(String message) { super(message); }
    public JDBCConfigurationException(String message, Throwable cause) { super(message, cause); }
}
