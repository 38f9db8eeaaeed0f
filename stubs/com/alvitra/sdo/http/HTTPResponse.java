/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.http;

import java.io.Serializable;
import java.util.Map;

/** An HTTP response: status code, headers (several values of one name joined by ", "), trailers and body. */
public class HTTPResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final Map<String, String> headers;
    private final Map<String, String> trailers;
    private final byte[] data;

    public HTTPResponse(int statusCode, Map<String, String> headers, Map<String, String> trailers, byte[] data) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.trailers = trailers;
        this.data = data;
    }

    public int getStatusCode() { return statusCode; }
    public Map<String, String> getHeaders() { return headers; }
    public Map<String, String> getTrailers() { return trailers; }
    public byte[] getData() { return data; }

    @Override
    public String toString() {
        return "status: " + statusCode + ", data: " + (data == null ? "none" : data.length + " bytes");
    }
}
