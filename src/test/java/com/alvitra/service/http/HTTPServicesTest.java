/*
 * Tests HTTPEventSource, which polls a URL and raises each answer as an event, and HTTPEventSink,
 * which sends the requests handed to it and raises the response. Both run through a ServiceHost
 * against a JDK HttpServer on loopback. The server keeps a one-line summary of the last request in
 * seen, so tests can check the method, raw path and query, two headers and the body. Three
 * factories are written once: web at the live server, down at a port with nothing listening, and
 * ftp with a url that is not HTTP. Tests read the host's raised datagrams by kind: event,
 * exception or advisory.
 */
package com.alvitra.service.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.service.http.evSink.HTTPEventSink;
import com.alvitra.service.http.evSource.HTTPEventSource;
import com.sun.net.httpserver.HttpServer;

class HTTPServicesTest {
    @TempDir
    static Path repo;
    /**
     * One server for the whole class; each test gets a fresh host that is shut down after it.
     */
    static HttpServer server;
    /** what the server last saw: "METHOD raw-uri content-type x-a body" */
    static volatile String seen;

    private final ServiceHost host = new ServiceHost();

    /** /ping answers "pong" with X-T: 1, /json a JSON object, /echo echoes method, query and body; else 404. */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port; the actual port is read back through getAddress when the
        // factories are written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Raw path and query keep percent-encoding visible, so "a b&c" shows as q=a+b%26c. A
            // missing query or header appears as the text "null".
            seen = x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + "?" + x.getRequestURI().getRawQuery() + " "
                    + x.getRequestHeaders().getFirst("Content-Type") + " " + x.getRequestHeaders().getFirst("X-A") + " " + body;
            String path = x.getRequestURI().getPath();
            String out = path.equals("/ping") ? "pong" : path.equals("/json") ? "{\"name\":\"ada\",\"n\":[1,2]}"
                    : path.equals("/echo") ? x.getRequestMethod() + ":" + body : "missing";
            x.getResponseHeaders().set("X-T", "1");
            // The length uses out.length(), a count of chars; every answer here is ASCII, so it
            // equals the byte count.
            x.sendResponseHeaders(out.equals("missing") ? 404 : 200, out.length());
            x.getResponseBody().write(out.getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        server.start();
        int closed;
        // Binding to port 0 and closing at once leaves a port that was free and now has nothing
        // listening, which the down factory uses.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        Path factories = Files.createDirectories(repo.resolve("factories"));
        String cls = "class=com.alvitra.lib.http.client.HTTPConnection\n";
        Files.writeString(factories.resolve("web.properties"), "url=http://127.0.0.1:" + server.getAddress().getPort() + "\n" + cls);
        Files.writeString(factories.resolve("down.properties"), "url=http://127.0.0.1:" + closed + "\n" + cls);
        Files.writeString(factories.resolve("ftp.properties"), "url=ftp://127.0.0.1:21\n" + cls);
        // The services deployed in each test find their factories through this system property.
        System.setProperty("alvitra.repository", repo.toString());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void tearDown() {
        host.shutdown();
    }

    private List<ImmutableEventDatagram> raised(String kind) {
        // Filters on the raise kind used by the tests here, "event", "exception" or "advisory",
        // and keeps the datagrams in raise order.
        return host.getRaised().stream().filter(r -> r.kind.equals(kind)).map(r -> r.datagram).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 25 ms apart, about five seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private ServiceContextImpl source(String... overrides) throws Exception {
        // polling.interval=100 goes first and the test's own settings follow it.
        String[] all = new String[overrides.length + 1];
        all[0] = "polling.interval=100";
        System.arraycopy(overrides, 0, all, 1, overrides.length);
        return host.deploy(ServiceHost.configure(HTTPEventSource.class.getName(), all));
    }

    private ServiceContextImpl sink(String... overrides) throws Exception {
        return host.deploy(ServiceHost.configure(HTTPEventSink.class.getName(), overrides));
    }

    private static HTTPRequest request(String method, String uri, String body) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod(method);
        request.setUri(uri);
        if (body != null) request.setData(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private HTTPResponse lastResponse() throws Exception {
        List<ImmutableEventDatagram> events = raised("event");
        // The sink's answer is the last raised event: a DataEvent with id event.http.response
        // whose data is the HTTPResponse.
        DataEvent event = (DataEvent) events.get(events.size() - 1);
        assertEquals("event.http.response", event.getEventId());
        return (HTTPResponse) event.getData();
    }

    @Test
    void sourceRaisesEachAnswerAsTextEventWithHeaders() throws Exception {
        ServiceContextImpl ctx = source("connection.http=web", "request.uri=/ping", "event.id=e.prototype.TextEvent",
                "include.http.headers=true");
        // Waiting for two events shows that the source keeps polling instead of answering once.
        await(() -> raised("event").size() >= 2);

        TextEvent event = (TextEvent) raised("event").get(0);
        assertEquals("pong", event.getText());
        // The server sent X-T, yet the property is read as x-t, so header names arrive in lower
        // case.
        assertEquals("1", event.getEventObjectProperty("x-t"));
        // The first advisory reports the connection as OPEN.
        assertEquals("OPEN", ((com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory) raised("advisory").get(0)).getState().name());
        assertNull(ctx.getSuspectReason());
    }

    @Test
    void sourceDeserializesJsonIntoDataEvent() throws Exception {
        // request.uri has no leading slash and must still reach /json.
        source("connection.http=web", "request.uri=json", "event.id=e.prototype.DataEvent", "response.format=json");
        await(() -> !raised("event").isEmpty());

        // JSON numbers come back as Integers inside a List and the object as a Map, so it equals
        // Map.of with List.of(1, 2).
        assertEquals(Map.of("name", "ada", "n", List.of(1, 2)), ((DataEvent) raised("event").get(0)).getData());
    }

    @Test
    void sourceRaises1026OnceForRepeatedNotFoundAndTurnsSuspect() throws Exception {
        ServiceContextImpl ctx = source("connection.http=web", "request.uri=/nope", "event.id=e.prototype.TextEvent");
        // Waits until the server has seen the failing GET and the service has marked itself
        // suspect.
        await(() -> seen != null && seen.startsWith("GET /nope") && ctx.getSuspectReason() != null);
        Thread.sleep(350); // several more polls, same failure text: suppressed for 60 s

        List<ImmutableEventDatagram> exceptions = raised("exception");
        // At a 100 ms interval, 350 ms gives about three more failing polls, yet only one
        // exception is raised.
        assertEquals(1, exceptions.size());
        ClientException e = (ClientException) exceptions.get(0);
        assertEquals(1026, e.getErrorCode());
        assertTrue(e.getErrorMessage().contains("status: 404"), e.getErrorMessage());
        // A 404 produces no event.
        assertTrue(raised("event").isEmpty());
    }

    @Test
    void sourceRejectsPrototypeThatDoesNotFitFormatAndNonHttpUrls() {
        // A BINARY response format does not fit a TextEvent prototype, and the ftp factory's url
        // is not http; deploy must throw for both.
        assertThrows(RuntimeException.class, () -> source("connection.http=web", "event.id=e.prototype.TextEvent",
                "response.format=BINARY"));
        assertThrows(RuntimeException.class, () -> source("connection.http=ftp", "event.id=e.prototype.TextEvent"));
    }

    @Test
    void sinkSendsRequestAndAnswersResponse() throws Exception {
        ServiceContextImpl ctx = sink("connection.http=web");
        HTTPRequest patch = request("PATCH", "/echo", "hello");
        patch.setHeaders(Map.of("X-A", "v"));
        // A space encodes as + and & as %26, so the value is not split into a second parameter.
        patch.setQueryParameters(Map.of("q", "a b&c"));
        host.send(ctx, "processHttpRequest", patch);

        HTTPResponse response = lastResponse();
        assertEquals(200, response.getStatusCode());
        assertEquals("PATCH:hello", new String(response.getData(), StandardCharsets.UTF_8));
        assertEquals("1", response.getHeaders().get("x-t"));
        // No Content-Type was set, so the server sees null; X-A carries v and the body is hello.
        assertEquals("PATCH /echo?q=a+b%26c null v hello", seen);
    }

    @Test
    void sinkResolvesAbsoluteUrisAndAppendsToAnExistingQuery() throws Exception {
        // The down factory's base url is unreachable, yet an absolute request uri goes straight to
        // the live server.
        ServiceContextImpl ctx = sink("connection.http=down");
        HTTPRequest get = request("GET", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo?x=1", null);
        get.setQueryParameters(Map.of("y", "2"));
        host.send(ctx, "processHttpRequest", get);

        assertEquals(200, lastResponse().getStatusCode());
        // y=2 is appended with & to the x=1 already in the uri instead of replacing it.
        assertTrue(seen.startsWith("GET /echo?x=1&y=2 "), seen);
    }

    @Test
    void sinkRaisesAndThrows1026ForNotFound() throws Exception {
        ServiceContextImpl ctx = sink("connection.http=web");
        host.send(ctx, "processHttpRequest", request("GET", "/nope", null));

        assertTrue(raised("event").isEmpty());
        List<ImmutableEventDatagram> exceptions = raised("exception");
        // raised by the sink itself, then the thrown one by the host
        assertEquals(2, exceptions.size());
        // Both exceptions carry the same code, 1026.
        for (ImmutableEventDatagram e : exceptions) assertEquals(1026, ((ClientException) e).getErrorCode());
    }

    @Test
    void sinkRejectsRequestsTheClientCannotSend() throws Exception {
        ServiceContextImpl ctx = sink("connection.http=web");
        // A raw space in the path keeps the client from building the request, which gives 1006,
        // not the 1026 of a failed exchange.
        host.send(ctx, "processHttpRequest", request("GET", "/a b", null));
        assertEquals(1006, ((ClientException) raised("exception").get(0)).getErrorCode());
    }

    @Test
    void staticDataObjectIsSentAsJsonWithConfiguredHeaders() throws Exception {
        // Sends a static request: the map given below becomes the JSON body, with header X-A=1 and
        // query parameter p=v from the configuration.
        ServiceContextImpl ctx = sink("connection.http=web", "static.request=true", "content.format=JSON",
                "http.method=POST", "uri=/echo", "header.map[X-A]=1", "query.parameter.map[p]=v");
        host.send(ctx, "processStaticHttpRequest", Map.of("name", "ada"));

        assertEquals(200, lastResponse().getStatusCode());
        // Map order is not fixed, so either parameter order is accepted. Next to p=v the query
        // holds parameter_name=parameter_value, which the next test removes by clearing
        // query.parameter.map with an empty value first.
        assertTrue(seen.matches("POST /echo\\?(p=v&parameter_name=parameter_value|parameter_name=parameter_value&p=v)"
                + " application/json 1 \\{\"name\":\"ada\"}"), seen);
    }

    @Test
    void staticParameterMapBecomesTheQuery() throws Exception {
        ServiceContextImpl ctx = sink("connection.http=web", "static.request=true", "content.type=ParameterMap",
                "http.method=GET", "uri=/echo", "query.parameter.map=", "query.parameter.map[lang]=pt");
        host.send(ctx, "processStaticHttpRequest", Map.of("city", "São Paulo"));

        assertEquals(200, lastResponse().getStatusCode());
        // São is sent as UTF-8, S%C3%A3o, and the space as +.
        assertTrue(seen.matches("GET /echo\\?(city=S%C3%A3o\\+Paulo&lang=pt|lang=pt&city=S%C3%A3o\\+Paulo) .*"), seen);
        // the configured parameter stays for the next request
        host.send(ctx, "processStaticHttpRequest", Map.of("city", "Porto"));
        // The earlier city value is not carried over; only lang is kept.
        assertTrue(seen.matches("GET /echo\\?(city=Porto&lang=pt|lang=pt&city=Porto) .*"), seen);
    }

    @ParameterizedTest
    @CsvSource({ "false, 1016, Static HTTP request is not configured", "true, 1026, Unsupported data 'string'" })
    void staticRequestNeedsStaticModeAndAMapForParameters(String staticMode, int code, String text) throws Exception {
        // With content.type ParameterMap, the plain string "x" is not a map. The first CSV row
        // shows static mode off giving 1016 before the data is checked; the second shows the
        // string rejected with 1026.
        ServiceContextImpl ctx = sink("connection.http=web", "static.request=" + staticMode, "content.type=ParameterMap");
        host.send(ctx, "processStaticHttpRequest", "x");

        ClientException e = (ClientException) raised("exception").get(0);
        assertEquals(code, e.getErrorCode());
        assertTrue(e.getErrorMessage().contains(text), e.getErrorMessage());
    }

    @Test
    void unreachableUrlGives1026InBothServices() throws Exception {
        ServiceContextImpl src = source("connection.http=down", "event.id=e.prototype.TextEvent");
        // Waits for the source to turn suspect and raise its exception, then stops it so its
        // polling adds nothing while the sink's exceptions are counted.
        await(() -> src.getSuspectReason() != null && !raised("exception").isEmpty());
        src.getService().stop();
        assertEquals(1026, ((ClientException) raised("exception").get(0)).getErrorCode());
        int before = raised("exception").size();

        ServiceContextImpl sink = sink("connection.http=down");
        host.send(sink, "processHttpRequest", request("GET", "/x", null));
        // Two more exceptions: one raised by the sink and one from the host for the thrown one, as
        // in sinkRaisesAndThrows1026ForNotFound.
        assertEquals(before + 2, raised("exception").size());
        ClientException e = (ClientException) raised("exception").get(raised("exception").size() - 1);
        assertEquals(1026, e.getErrorCode());
        // The message names the underlying ConnectException from the refused connection.
        assertTrue(e.getErrorMessage().contains("ConnectException"), e.getErrorMessage());
    }
}
