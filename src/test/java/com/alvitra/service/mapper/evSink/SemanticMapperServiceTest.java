/*
 * Deploys SemanticMapperService in a ServiceHost, sends one "map" request and inspects the last
 * event the host recorded as raised. The semantic maps are written into a temporary repository
 * before any deploy, because deploying reads the map, as the suspect-reason test shows. The maps
 * copy Person fields onto Customer fields. Tests vary the source and target data format, the date
 * pattern, the charset, validation, and a map with a malformed rule. Errors arrive as raised
 * events rather than thrown exceptions, so the tests cast the result of last() to the exception
 * type they expect.
 */
package com.alvitra.service.mapper.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ValidationException;

class SemanticMapperServiceTest {

	@TempDir
	static Path repo;

	/**
	 * Each test instance gets its own host, and tearDown shuts it down after each test.
	 */
	private final ServiceHost host = new ServiceHost();

	public static class Address { String city; }
	/**
	 * Customer's field names and types differ from Person's, for example int age against long
	 * years, so each rule is what carries a value across.
	 */
	public static class Person { String name; int age; Date born; Address home; }
	public static class Customer { String fullName; long years; Date since; Address address; }

	@BeforeAll
	static void repository() throws Exception {
		// Set before any map is written or any service deployed; this class never clears it.
		System.setProperty("alvitra.repository", repo.toString());
		// With no semantic.map override a deployment maps through mappingTable, as the first tests
		// rely on. partial leaves years and since unset for the validation test. broken's second
		// rule has no % aliases and uses :=, and that rule text is what the suspect reason must
		// quote.
		semanticMap("mappingTable", "%TargetObject.fullName = %SourceObject.name", "%TargetObject.years = %SourceObject.age",
				"%TargetObject.since = %SourceObject.born", "%TargetObject.address.city = %SourceObject.home.city");
		semanticMap("partial", "%TargetObject.fullName = %SourceObject.name", "%TargetObject.address.city = %SourceObject.home.city");
		semanticMap("broken", "%TargetObject.fullName = %SourceObject.name", "TargetObject.years := age");
	}

	/**
	 * Writes one map file per name, with Customer as the target class, TargetObject as the target
	 * alias and each rule as a string element. Rules go in as raw text, so they must contain no
	 * XML markup characters.
	 */
	static void semanticMap(String name, String... rules) throws Exception {
		StringBuilder xml = new StringBuilder("<com.alvitra.omf.mapper.SemanticMap><version>1.2</version><targetClass>")
				.append(Customer.class.getName()).append("</targetClass><targetAlias>TargetObject</targetAlias><rules>");
		for (String rule : rules) xml.append("<string>").append(rule).append("</string>");
		// A no-op once the directory exists, so calling it for every map does no harm.
		Files.createDirectories(repo.resolve("mapper"));
		Files.writeString(repo.resolve("mapper/" + name + ".xml"), xml.append("</rules></com.alvitra.omf.mapper.SemanticMap>"));
	}

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * Each call deploys a new context on the same host, so within one test the raised list keeps
	 * growing and last() returns the answer to this call.
	 */
	private Object map(Object request, String... overrides) throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(SemanticMapperService.class.getName(), overrides));
		host.send(ctx, "map", request);
		return last();
	}

	private Object last() throws Exception {
		// Takes the final recorded event. A DataEvent is unwrapped to its payload; any other
		// datagram, such as an exception event, is returned as it is. An empty raised list makes
		// get throw IndexOutOfBoundsException.
		ImmutableEventDatagram raised = host.getRaised().get(host.getRaised().size() - 1).datagram;
		return raised instanceof DataEvent ? ((DataEvent) raised).getData() : raised;
	}

	private static Date date(String text) throws Exception {
		// Minute precision in the default time zone; expected and actual dates parse the same
		// text, so they compare equal.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static Person person(String name, int age, Date born, String city) {
		Person p = new Person();
		p.name = name;
		p.age = age;
		p.born = born;
		// A null city leaves home null, which gives the home.city rule no source value.
		if (city != null) {
			p.home = new Address();
			p.home.city = city;
		}
		return p;
	}

	@Test
	void dataObjectTargetIsTheMappedObject() throws Exception {
		Customer c = (Customer) map(person("Ann", 41, date("2020-01-02 13:04"), "Oslo"));
		// The first event raised is the mapped object's event, under the id event.target.
		assertEquals("event.target", host.getRaised().get(0).datagram.getEventId());
		assertEquals("Ann", c.fullName);
		// The int 41 arrives in the long field as 41L.
		assertEquals(41L, c.years);
		assertEquals(date("2020-01-02 13:04"), c.since);
		assertEquals("Oslo", c.address.city);
	}

	@Test
	void xmlDocumentTargetWritesDatesInTheConfiguredPattern() throws Exception {
		String xml = (String) map(person("Ann", 41, date("2020-01-02 13:04"), "Oslo"),
				"target.object[data.format]=XML_DOCUMENT", "target.object[date.pattern]=dd.MM.yyyy HH:mm");
		// The root element is Customer's binary name with $ replaced by _-, because $ cannot
		// appear in an XML name.
		assertTrue(xml.startsWith("<" + Customer.class.getName().replace("$", "_-") + ">"), xml);
		assertTrue(xml.contains("<fullName>Ann</fullName>") && xml.contains("<since>02.01.2020 13:04</since>"), xml);
	}

	@Test
	void xmlArrayTargetIsEncodedFromAnEventsXml() throws Exception {
		XMLEvent event = new XMLEvent();
		event.setXML("<" + Person.class.getName().replace("$", "_-") + "><name>Cy</name><age>3</age></"
				+ Person.class.getName().replace("$", "_-") + ">");
		// The expression binds SourceObject to the event's XML, which is read as an XML document
		// into a Person. XML_ARRAY yields bytes in the configured UTF-16, so they must be decoded
		// with the same charset.
		byte[] bytes = (byte[]) map(event, "source.objects[0].expression=%SourceObject = %CurrentEvent.xml",
				"source.objects[0].data.format=XML_DOCUMENT", "target.object[data.format]=XML_ARRAY", "target.object[encoding]=UTF-16");
		String xml = new String(bytes, StandardCharsets.UTF_16);
		assertTrue(xml.contains("<fullName>Cy</fullName>") && xml.contains("<years>3</years>"), xml);
	}

	@Test
	void jsonSourceIsReadThroughItsKeys() throws Exception {
		// A plain JSON string is read by key as if its keys were Person fields. since has no
		// source value and comes out as null, and the keys appear in Customer's declared field
		// order.
		String json = (String) map("{\"name\":\"Bo\",\"age\":7,\"home\":{\"city\":\"Rome\"}}",
				"source.objects[0].data.format=JSON_DOCUMENT", "target.object[data.format]=JSON_DOCUMENT");
		assertEquals("{\"fullName\":\"Bo\",\"years\":7,\"since\":null,\"address\":{\"city\":\"Rome\"}}", json);
	}

	@Test
	void eventUnderTheDefaultExpressionLeavesTheAliasUnbound() throws Exception {
		// The default source expression leaves the SourceObject alias unbound for a bare XMLEvent.
		// The service answers with error 3013 naming the alias.
		SemanticMapperException error = (SemanticMapperException) map(new XMLEvent());
		assertEquals(3013, error.getErrorCode());
		assertTrue(error.getMessage().contains("'SourceObject'"), error.getMessage());
	}

	@Test
	void unknownEncodingIs3015() throws Exception {
		// The date and city are null, so only the unknown charset name can fail, giving 3015 under
		// the exception.omf.SemanticMapper event id.
		SemanticMapperException error = (SemanticMapperException) map(person("Ann", 41, null, null),
				"target.object[data.format]=XML_ARRAY", "target.object[encoding]=no-such-charset");
		assertEquals(3015, error.getErrorCode());
		assertEquals("exception.omf.SemanticMapper", error.getEventId());
	}

	@Test
	void customizedValidationRejectsMissingSourceValuesAndUnmappedTargetFields() throws Exception {
		// Both sends go to one context. The first Person has no home, so source validation rejects
		// it and quotes the city rule. The second has a home, so it passes source validation, and
		// target validation then names Customer fields the partial map never sets, such as
		// 'since'.
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(SemanticMapperService.class.getName(),
				"semantic.map=partial", "enable.customization=true", "source.validation=true", "target.validation=true"));
		host.send(ctx, "map", person("Ann", 41, null, null));
		assertTrue(((ValidationException) last()).getMessage().contains("%TargetObject.address.city = %SourceObject.home.city"));
		host.send(ctx, "map", person("Ann", 41, null, "Oslo"));
		assertTrue(((ValidationException) last()).getMessage().contains("'since'"));
	}

	@Test
	void badRuleLeavesTheServiceSuspectAndMappingRefused() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(SemanticMapperService.class.getName(), "semantic.map=broken"));
		// Deploying still succeeds but marks the context suspect, with the bad rule quoted in the
		// reason. A later map request is answered with a 3013 exception event.
		assertTrue(ctx.getSuspectReason().contains("'TargetObject.years := age'"), ctx.getSuspectReason());
		host.send(ctx, "map", person("Ann", 41, null, null));
		assertEquals(3013, ((IAbstractExceptionEvent) last()).getErrorCode());
	}
}
