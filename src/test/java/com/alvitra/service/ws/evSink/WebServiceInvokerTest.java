/*
 * Runs WebServiceInvoker against an in-process JDK HttpServer on a loopback port. The server
 * records each request body and answers with a SOAP 1.1 envelope. The words in a request steer the
 * stub: "boom" yields a Fault with HTTP 500, and "latin" yields a reply in ISO-8859-15 with
 * non-ASCII text. The tests check the reply event, charset decoding, the UsernameToken header, how
 * a fault is mapped, an unreachable endpoint, and requests rejected before any HTTP call.
 */
package com.alvitra.service.ws.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.SoapFaultException;
import com.alvitra.sdo.excp.SoapRequestException;
import com.sun.net.httpserver.HttpServer;

class WebServiceInvokerTest {

	private static HttpServer server;
	/**
	 * volatile because the server's handler thread writes it and the test thread reads it. It is
	 * null until the first request; one test resets it to null to prove no call was made.
	 */
	private static volatile String lastRequest;

	private final ServiceHost host = new ServiceHost();

	/**
	 * Answers a SOAP 1.1 echoResponse, or a Fault (HTTP 500) when the request body says "boom"; in
	 * ISO-8859-15 with non-ASCII text when it says "latin".
	 */
	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", x -> {
			// The request is always decoded as UTF-8, whatever charset the client declared.
			lastRequest = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean fault = lastRequest.contains("boom");
			String charset = lastRequest.contains("latin") ? "ISO-8859-15" : "UTF-8";
			String body = fault ? "<S:Fault><faultcode>S:Server</faultcode><faultstring>boom</faultstring></S:Fault>"
					: "<t:echoResponse xmlns:t='urn:t'>" + (charset.equals("UTF-8") ? "ok" : "São Paulo") + "</t:echoResponse>";
			// The XML declaration, the Content-Type header and the byte encoding all name the same
			// charset, so a client that honours any of them reads the non-ASCII reply correctly.
			byte[] out = ("<?xml version='1.0' encoding='" + charset + "'?><S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
					+ body + "</S:Body></S:Envelope>").getBytes(charset);
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=" + charset);
			// The length is known up front, so the response is sent with a fixed length; 500 marks
			// a fault as SOAP 1.1 over HTTP does.
			x.sendResponseHeaders(fault ? 500 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	private ServiceContextImpl deploy(String url, String... overrides) throws Exception {
		// The URL always goes first; the caller's overrides follow unchanged.
		String[] all = new String[overrides.length + 1];
		all[0] = "web.service.url=" + url;
		System.arraycopy(overrides, 0, all, 1, overrides.length);
		return host.deploy(ServiceHost.configure(WebServiceInvoker.class.getName(), all));
	}

	private static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
	}

	private static XMLEvent xml(String xml) throws Exception {
		XMLEvent event = new XMLEvent();
		event.setXML(xml);
		return event;
	}

	@Test
	void replyEnvelopeIsRaisedUnderSoapReply() throws Exception {
		// The request is then expected to carry the SOAP 1.1 envelope namespace, and with no auth
		// settings no UsernameToken.
		ServiceContextImpl ctx = deploy(url(), "soap.version.2.0=false");
		host.send(ctx, "invokeWebService", xml("<?xml version=\"1.0\"?><t:echo xmlns:t=\"urn:t\">hi</t:echo>"));

		assertEquals(1, host.getRaised().size());
		XMLEvent reply = (XMLEvent) host.getRaised().get(0).datagram;
		assertEquals("event.soap.reply", reply.getEventId());
		assertTrue(reply.getXML().contains("<t:echoResponse xmlns:t='urn:t'>ok</t:echoResponse>"), reply.getXML());
		assertTrue(lastRequest.contains("http://schemas.xmlsoap.org/soap/envelope/"), lastRequest);
		assertTrue(lastRequest.contains("<t:echo xmlns:t=\"urn:t\">hi</t:echo>"), lastRequest);
		assertFalse(lastRequest.contains("UsernameToken"), lastRequest);
	}

	@Test
	void replyInAnotherCharsetKeepsItsCharacters() throws Exception {
		// Default settings; the "latin" body makes the stub reply in ISO-8859-15, and the
		// assertion requires the non-ASCII characters to survive decoding.
		ServiceContextImpl ctx = deploy(url());
		host.send(ctx, "invokeWebService", xml("<t:echo xmlns:t=\"urn:t\">latin</t:echo>"));

		XMLEvent reply = (XMLEvent) host.getRaised().get(0).datagram;
		assertTrue(reply.getXML().contains(">São Paulo</t:echoResponse>"), reply.getXML());
	}

	@Test
	void plainPasswordAuthSendsUsernameTokenWithClearPassword() throws Exception {
		// Plain password auth with a user and a password configured.
		ServiceContextImpl ctx = deploy(url(), "plain.passwd.auth=true", "web.service.user=alice",
				"web.service.passwd=s3cret");
		host.send(ctx, "invokeWebService", xml("<t:echo xmlns:t=\"urn:t\"/>"));

		assertEquals("event.soap.reply", host.getRaised().get(0).datagram.getEventId());
		// (?s) lets .* cross line breaks. The pattern requires Username and then Password, in that
		// order, inside UsernameToken, with a Type ending in #PasswordText and the password in
		// clear text.
		assertTrue(lastRequest.matches("(?s).*<wsse:Security [^>]*><wsse:UsernameToken><wsse:Username>alice</wsse:Username>"
				+ "<wsse:Password Type=\"[^\"]*#PasswordText\">s3cret</wsse:Password></wsse:UsernameToken>.*"), lastRequest);
	}

	@Test
	void faultIsRaisedAsSoapFaultWithoutReply() throws Exception {
		ServiceContextImpl ctx = deploy(url());
		host.send(ctx, "invokeWebService", xml("<t:echo xmlns:t=\"urn:t\">boom</t:echo>"));

		// A fault yields exactly one event, the SoapFaultException, and no reply event. It carries
		// the faultcode as its string code and the faultstring as its message.
		assertEquals(1, host.getRaised().size());
		SoapFaultException fault = (SoapFaultException) host.getRaised().get(0).datagram;
		assertEquals("exception.ws.SoapFault", fault.getEventId());
		assertEquals("S:Server", fault.getErrorCodeAsString());
		assertEquals("boom", fault.getErrorMessage());
	}

	@Test
	void unreachableUrlIsRaisedAsSoapRequest5000() throws Exception {
		int port;
		// Binding port 0 and closing the socket right away gives a port that was free a moment
		// ago, so a connection there is expected to be refused.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ServiceContextImpl ctx = deploy("http://127.0.0.1:" + port + "/ws");
		host.send(ctx, "invokeWebService", xml("<t:echo xmlns:t=\"urn:t\"/>"));

		assertEquals(1, host.getRaised().size());
		SoapRequestException e = (SoapRequestException) host.getRaised().get(0).datagram;
		// A failed connection is raised as SoapRequestException with code 5000 instead of being
		// thrown.
		assertEquals(5000, e.getErrorCode());
	}

	@Test
	void requestsThatAreNotOneXmlDocumentMakeNoCall() throws Exception {
		ServiceContextImpl ctx = deploy(url());
		lastRequest = null;
		// Two root elements are not one document, so the request is refused with 5000.
		host.send(ctx, "invokeWebService", xml("<a/><b/>"));
		assertEquals(5000, ((SoapRequestException) host.getRaised().get(0).datagram).getErrorCode());
		// A TextEvent is not an XML event and is rejected with framework code 6108.
		host.send(ctx, "invokeWebService", new TextEvent());
		assertEquals(6108, ((ServiceFrameworkException) host.getRaised().get(1).datagram).getErrorCode());
		// Still null, so neither request reached the server.
		assertNull(lastRequest);
	}
}
