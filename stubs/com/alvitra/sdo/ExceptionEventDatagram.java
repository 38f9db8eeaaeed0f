/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import com.alvitra.sdo.enums.Severity;

/** An exception that travels as an event on the exception channel. */
public interface ExceptionEventDatagram extends ImmutableEventDatagram {
    String getMessage();
    String getErrorMessage();
    String getErrorCodeAsString();
    Severity getSeverity();
    void setSeverity(Severity severity);
    String getConnectionName();
    void setConnectionName(String connectionName);
    String getComponentName();
    void setComponentName(String componentName);
}
