/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.advisory;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.ConnectionState;

/** Tells that a connection changed its state; published on the advisory channel. */
public class ConnectionStateChangeAdvisory extends IAbstractDataEvent {
    public static final String EVENT_ID = "advisory.connection.StateChange";

    private ConnectionState state;
    private String connectionName;
    private String connectionUrl;
    private String componentName;
    private String message;

    public ConnectionStateChangeAdvisory(ConnectionState state, String connectionName, String connectionUrl, String message) {
        setEventId(EVENT_ID);
        this.state = state;
        this.connectionName = connectionName;
        this.connectionUrl = connectionUrl;
        this.message = message;
    }

    public ConnectionState getState() { return state; }
    public String getConnectionName() { return connectionName; }
    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }
    public String getConnectionUrl() { return connectionUrl; }
    public String getComponentName() { return componentName; }
    public void setComponentName(String componentName) { this.componentName = componentName; }
    public String getMessage() { return message; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return null;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
