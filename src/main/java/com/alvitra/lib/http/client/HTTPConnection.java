package com.alvitra.lib.http.client;

import com.alvitra.Trace;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sef.service.ServiceLogger;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP connection of a client factory: the factory's url is the base that relative request uris
 * are resolved against. Requests are executed with the JDK's HTTP client, so any method name
 * (PATCH included) can be sent.
 */
public class HTTPConnection extends AbstractClientConnection
{
  /** base url, e.g. http://host:8080/api */
  private String url;
  /** the client, present while the connection is open */
  private volatile HttpClient client;
  private ServiceLogger logger;

  /**
   * Without a "Name" property the name becomes "<factory type>.<factory name>". Only http and
   * https urls are accepted (code 1006).
   */
  public void init(ClientFactory factory) throws ClientException
  {
    this.factory = factory;
    if(factory.getProperty("Name") == null)
      setName(factory.getFactoryType()+"."+factory.getFactoryName());
    else setName(factory.getProperty("Name"));
    String proto = getUrlProtocol(factory.getUrl());
    if(!proto.equalsIgnoreCase("http") && !proto.equalsIgnoreCase("https"))
      throw new ClientException(1006, "Invalid HTTP proto '"+proto+"' in url '"+factory.getUrl()+"'.");
    url = factory.getUrl().trim();
    Trace.logInfo(this, "Initialized HTTP connection to '"+url+"'.");
  }

  /** Opening an already open connection is a no-op; otherwise the client is built and the state becomes OPEN. */
  public synchronized void connect() throws ClientException
  {
    if(getState() == ConnectionState.OPEN) return;
    HttpClient.Builder builder = HttpClient.newBuilder();
    if(factory.getConnectionTimeout() > 0)
      builder.connectTimeout(Duration.ofSeconds(factory.getConnectionTimeout()));
    client = builder.build();
    setState(ConnectionState.OPEN);
  }

  public synchronized void disconnect() throws ClientException
  {
    client = null;
    setState(ConnectionState.CLOSED);
  }

  /**
   * Sends the request and reads the whole answer, whatever its status. An absolute uri is used as
   * it is, any other is appended to the base url; query parameters are URL-encoded (UTF-8). A
   * request the client refuses (bad uri, method or header) gives code 1006, a failed exchange 1026.
   */
  public HTTPResponse execute(HTTPRequest request) throws ClientException
  {
    HttpClient c = client;
    if(c == null)
      throw new ClientException(1026, "HTTP connection '"+getName()+"' is not open.");
    String method = request.getMethod() == null ? "GET" : request.getMethod();
    URI target;
    HttpRequest.Builder builder;
    try
    {
      target = URI.create(target(request));
      builder = HttpRequest.newBuilder(target).method(method, request.getData() == null
          ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(request.getData()));
      if(request.getHeaders() != null)
        for(Map.Entry<String, String> header : request.getHeaders().entrySet())
          builder.header(header.getKey(), header.getValue());
    }
    catch(IllegalArgumentException exception)
    {
      throw new ClientException(1006, "Invalid HTTP request ["+request+"]: "+exception.getMessage(), exception);
    }
    try
    {
      HttpResponse<byte[]> response = c.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
      log(method+" "+target+" -> "+response.statusCode());
      Map<String, String> headers = new LinkedHashMap<>();
      for(Map.Entry<String, List<String>> header : response.headers().map().entrySet())
        headers.put(header.getKey(), String.join(", ", header.getValue()));
      // the JDK client does not hand trailers on
      return new HTTPResponse(response.statusCode(), headers, new LinkedHashMap<>(), response.body());
    }
    catch(IOException exception)
    {
      throw new ClientException(1026, method+" "+target+" failed: "+exception, exception);
    }
    catch(InterruptedException exception)
    {
      Thread.currentThread().interrupt();
      throw new ClientException(1026, method+" "+target+" interrupted.", exception);
    }
  }

  private String target(HTTPRequest request)
  {
    String uri = request.getUri() == null ? "" : request.getUri().trim();
    if(uri.isEmpty())
      uri = url;
    else if(!URI.create(uri).isAbsolute())
      uri = url.replaceAll("/+$", "")+"/"+uri.replaceAll("^/+", "");
    if(request.getQueryParameters() == null || request.getQueryParameters().isEmpty())
      return uri;
    StringBuilder query = new StringBuilder();
    for(Map.Entry<String, String> parameter : request.getQueryParameters().entrySet())
    {
      query.append(query.length() == 0 ? "" : "&")
          .append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
    }
    return uri+(uri.contains("?") ? "&" : "?")+query;
  }

  private void log(String message)
  {
    if(logger != null) logger.logDebug(message);
    else Trace.logDebug(this, message);
  }

  public void setServiceLogger(ServiceLogger logger)
  {
    this.logger = logger;
  }

  public String getUrl()
  {
    return url;
  }

  public String toString()
  {
    return "url: "+getUrl();
  }
}
