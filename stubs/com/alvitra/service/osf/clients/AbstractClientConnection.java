/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.clients;

import java.net.URI;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;

/**
 * Base of the client connections: name, state (each change is told to the state listener), the
 * two listeners, and the parts of a url "proto://host:port/...". A url without a port gives the
 * protocol's well-known port.
 */
public abstract class AbstractClientConnection implements ClientConnection {
    protected ClientFactory factory;
    private String name;
    private volatile ConnectionState state = ConnectionState.CLOSED;
    private ExceptionEventListener exceptionListener;
    private StateNotificationEventListener stateListener;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ConnectionState getState() { return state; }

    protected void setState(ConnectionState state) {
        this.state = state;
        StateNotificationEventListener listener = stateListener;
        if (listener != null) {
            listener.onEvent(new ConnectionStateChangeAdvisory(state, name, factory == null ? null : factory.getUrl(),
                    "Connection '" + name + "' is " + state + "."));
        }
    }

    public ExceptionEventListener getExceptionEventListener() { return exceptionListener; }
    public void setExceptionEventListener(ExceptionEventListener listener) { exceptionListener = listener; }
    public void setStateNotificationEventListener(StateNotificationEventListener listener) { stateListener = listener; }

    protected String getUrlProtocol(String url) throws ClientException {
        return parse(url).getScheme();
    }

    protected String getUrlHost(String url) throws ClientException {
        return parse(url).getHost();
    }

    protected int getUrlPort(String url) throws ClientException {
        URI uri = parse(url);
        if (uri.getPort() >= 0) return uri.getPort();
        switch (uri.getScheme().toLowerCase()) {
            case "ftp": return 21;
            case "sftp": return 22;
            case "http": return 80;
            case "https": return 443;
            default: throw new ClientException(1006, "No port in url '" + url + "'.");
        }
    }

    private static URI parse(String url) throws ClientException {
        try {
            URI uri = new URI(url == null ? "" : url.trim());
            if (uri.getScheme() == null || uri.getHost() == null) throw new ClientException(1006, "Invalid url '" + url + "'.");
            return uri;
        } catch (java.net.URISyntaxException e) {
            throw new ClientException(1006, "Invalid url '" + url + "'.", e);
        }
    }
}
