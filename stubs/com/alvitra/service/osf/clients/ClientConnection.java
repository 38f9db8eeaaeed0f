/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.clients;

import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;

/** A connection to an outside system that a ClientFactory makes and initialises. */
public interface ClientConnection {
    void init(ClientFactory factory) throws ClientException;
    void connect() throws ClientException;
    void disconnect() throws ClientException;
    ConnectionState getState();
    String getName();
    void setExceptionEventListener(ExceptionEventListener listener);
    void setStateNotificationEventListener(StateNotificationEventListener listener);
}
