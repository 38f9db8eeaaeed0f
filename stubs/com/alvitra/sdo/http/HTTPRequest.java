/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.http;

import java.io.Serializable;
import java.util.Map;

/** An HTTP request: method, uri (relative to the connection's url, or absolute), headers, query parameters and body. */
public class HTTPRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String method;
    private String uri;
    private Map<String, String> headers;
    private Map<String, String> queryParameters;
    private byte[] data;

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }
    public Map<String, String> getQueryParameters() { return queryParameters; }
    public void setQueryParameters(Map<String, String> queryParameters) { this.queryParameters = queryParameters; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    @Override
    public String toString() {
        return "method: " + method + ", uri: " + uri + ", data: " + (data == null ? "none" : data.length + " bytes");
    }
}
