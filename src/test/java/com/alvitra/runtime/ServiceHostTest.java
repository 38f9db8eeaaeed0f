package com.alvitra.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.evh.EventHandler;

/** The host rules the services rest on: routing, property values, responses, the daemon loop. */
class ServiceHostTest {

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	public static class Echo extends AbstractService {
		Long limit;

		protected void doInit() {
			try {
				limit = ctx.lookupNumericProperty("limit");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public String echo(Object payload) {
			return "payload:" + payload;
		}

		public String whole(ImmutableEventDatagram event) {
			return "event:" + event.getEventId();
		}

		public String getVersion() { return "test"; }
		public int getMajorVersion() { return 0; }
		public int getMinorVersion() { return 0; }
		public int getMinorBuild() { return 0; }

		public static ServiceConfigurationObject generateSco() throws Exception {
			ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "echo", "Echo", false);
			sco.setServiceClassName(Echo.class.getName());
			EventHandler handler = new EventHandler(sco, "echo", "EchoHandler");
			handler.bindRequestObject("echo.in", RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object"));
			handler.bindResponseObject("echo.out", RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object"));
			sco.addEventHandler(handler);
			handler = new EventHandler(sco, "whole", "WholeHandler");
			handler.bindRequestObject("whole.in", RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object"));
			handler.bindResponseObject("whole.out", RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object"));
			sco.addEventHandler(handler);
			ServiceConfigurationProperty prop = sco.createProperty("limit", ServicePropertyType.NUMERIC, null);
			prop.setValue(5);
			sco.addProperty(prop);
			return sco;
		}
	}

	public static class Ticker extends AbstractDaemonService {
		final AtomicInteger ticks = new AtomicInteger();

		protected void doRepeatableServiceLogic() {
			ticks.incrementAndGet();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				activated = false;
			}
		}

		protected long getPassiveIterationInterval() { return 10; }
		public String getVersion() { return "test"; }
		public int getMajorVersion() { return 0; }
		public int getMinorVersion() { return 0; }
		public int getMinorBuild() { return 0; }

		public static ServiceConfigurationObject generateSco() throws Exception {
			ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "ticker", "Ticker", false);
			sco.setServiceClassName(Ticker.class.getName());
			return sco;
		}
	}

	@Test
	void objectHandlerGetsThePayloadAndItsResultIsWrappedInTheResponseEvent() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(Echo.class.getName()));
		TextEvent request = new TextEvent();
		request.setText("t");
		request.setCorrelationId("c-1");
		host.send(ctx, "echo", "abc");
		host.send(ctx, "whole", request);

		DataEvent first = (DataEvent) host.getRaised().get(0).datagram;
		assertEquals("echo.out", first.getEventId());
		assertEquals("payload:abc", first.getData());
		DataEvent second = (DataEvent) host.getRaised().get(1).datagram;
		assertEquals("event:whole.in", second.getData(), "a datagram parameter gets the datagram");
		assertEquals("c-1", second.getCorrelationId());
	}

	@Test
	void numericValuesAreLongsWhateverTheyAreGiven() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(Echo.class.getName()));
		assertEquals(Long.valueOf(5), ((Echo) ctx.getService()).limit);
		ctx = host.deploy(ServiceHost.configure(Echo.class.getName(), "limit=7"));
		assertEquals(Long.valueOf(7), ((Echo) ctx.getService()).limit);
	}

	@Test
	void daemonLoopRunsWhileActivatedAndStopsOnStop() throws Exception {
		ServiceContextImpl ctx = host.deploy(ServiceHost.configure(Ticker.class.getName()));
		Ticker ticker = (Ticker) ctx.getService();
		Thread.sleep(100);
		ticker.suspend();
		Thread.sleep(30);
		int suspended = ticker.ticks.get();
		assertTrue(suspended > 0);
		Thread.sleep(60);
		assertEquals(suspended, ticker.ticks.get(), "no iteration while suspended");
		ticker.resume();
		Thread.sleep(60);
		ticker.stop();
		int stopped = ticker.ticks.get();
		assertTrue(stopped > suspended);
		Thread.sleep(40);
		assertEquals(stopped, ticker.ticks.get(), "stop joins the worker");
	}
}
