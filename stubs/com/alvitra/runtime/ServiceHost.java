/* Stand-in for the platform runtime (not the real product): the host's start for one service. */
package com.alvitra.runtime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.FactoryPropertyValue;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.evh.EventHandler;

/**
 * Runs one service the way the runtime would:
 * <pre>
 * java -cp "target/classes:target/lib/*" com.alvitra.runtime.ServiceHost &lt;service class&gt; [name=value ...]
 *      [--send &lt;handler method&gt; &lt;request.xml&gt;]... [--raise &lt;event.xml&gt;]... [--statement &lt;text&gt;]... [--seconds N]
 * </pre>
 * It builds the configuration with the class's generateSco(), applies the overrides (a LIST entry
 * as name[i]=value, a LIST-of-TABLE entry as name[i].key=value, a TABLE row as name[key]=value, an entry that is itself a
 * LIST of named entries as name[entry]=a,b; name= empties a LIST or TABLE), deploys, inits and starts the
 * service, sends each request through the bus, raises each event on it as another service would, runs each
 * DSL statement (printing the answer), prints everything raised, and stops the service.
 * A property the prototype does not declare is added as name:TYPE=value (TYPE a ServicePropertyType).
 */
public class ServiceHost implements EventBus.Listener {

    /** One datagram raised on the bus, as the host recorded it. */
    public static final class Raised {
        public final String kind;
        public final ImmutableEventDatagram datagram;

        Raised(String kind, ImmutableEventDatagram datagram) {
            this.kind = kind;
            this.datagram = datagram;
        }
    }

    private final RuntimeContext runtime = RuntimeContext.getInstance();
    private final List<Raised> raised = new CopyOnWriteArrayList<>();
    private final List<ServiceContextImpl> deployed = new ArrayList<>();
    private boolean print;

    public ServiceHost() {
        runtime.getEventBus().addListener(this);
    }

    public List<Raised> getRaised() { return raised; }

    @Override
    public void onRaised(String kind, ImmutableEventDatagram datagram) {
        raised.add(new Raised(kind, datagram));
        if (print) {
            String xml;
            try {
                xml = XSerializerFactory.getInstance().getDefaultSerializer().serialize(datagram);
            } catch (Exception e) {
                xml = String.valueOf(datagram);
            }
            synchronized (System.out) {
                System.out.println("RAISED " + kind + " " + datagram.getEventId() + " " + datagram.getClass().getName());
                System.out.println(xml);
                System.out.flush();
            }
        }
    }

    /** The service's prototype configuration from its generateSco(), with the overrides applied. */
    public static ServiceConfigurationObject configure(String serviceClass, String... overrides) throws Exception {
        ServiceConfigurationObject sco = (ServiceConfigurationObject) Class.forName(serviceClass)
                .getMethod("generateSco").invoke(null);
        // the deployed copy of the prototype is named after its class
        sco.setServiceName(serviceClass.substring(serviceClass.lastIndexOf('.') + 1));
        Map<String, ServiceConfigurationProperty> templates = new HashMap<>();
        for (String override : overrides) {
            int eq = override.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("Not name=value: " + override);
            setProperty(sco, override.substring(0, eq), override.substring(eq + 1), templates);
        }
        return sco;
    }

    @SuppressWarnings("unchecked")
    private static void setProperty(ServiceConfigurationObject sco, String name, String text,
            Map<String, ServiceConfigurationProperty> templates) throws ServiceConfigurationException {
        int colon = name.indexOf(':');
        if (colon > 0) {
            // name:TYPE=value adds a property the prototype does not declare (a plugin's), as a deployer would
            int end = name.indexOf('[') > colon ? name.indexOf('[') : name.length();
            String base = name.substring(0, colon);
            if (!sco.hasProperty(base)) {
                sco.addProperty(sco.createProperty(base, com.alvitra.service.osf.config.ServicePropertyType.valueOf(name.substring(colon + 1, end)), null));
            }
            name = base + name.substring(end);
        }
        int bracket = name.indexOf('[');
        if (bracket < 0) {
            ServiceConfigurationProperty prop = sco.getServiceConfigurationProperties().getProperty(name);
            if (text.isEmpty() && prop.getValue() instanceof List) {
                // name= empties a LIST; the prototype's first entry stays the template of the entries given after it
                List<?> list = (List<?>) prop.getValue();
                if (!list.isEmpty()) templates.putIfAbsent(name, (ServiceConfigurationProperty) list.get(0));
                list.clear();
            } else if (text.isEmpty() && prop.getValue() instanceof Hashtable) {
                ((Hashtable<?, ?>) prop.getValue()).clear();
            } else {
                setValue(prop, text);
            }
            return;
        }
        ServiceConfigurationProperty listProp = sco.getServiceConfigurationProperties().getProperty(name.substring(0, bracket));
        if (listProp.getValue() instanceof Hashtable) { // a TABLE row: name[key]=value
            String rowKey = name.substring(bracket + 1, name.lastIndexOf(']'));
            ServiceConfigurationProperty row = sco.createProperty(rowKey, com.alvitra.service.osf.config.ServicePropertyType.STRING, null);
            row.setValue(text);
            ((Hashtable<String, ServiceConfigurationProperty>) listProp.getValue()).put(rowKey, row);
            return;
        }
        List<ServiceConfigurationProperty> list = (List<ServiceConfigurationProperty>) listProp.getValue();
        String inBrackets = name.substring(bracket + 1, name.indexOf(']'));
        if (!inBrackets.matches("\\d+")) {
            // name[entry]=a,b adds a LIST named entry holding entries named a and b
            ServiceConfigurationProperty entry = sco.createProperty(inBrackets, com.alvitra.service.osf.config.ServicePropertyType.LIST, null);
            for (String item : text.split(",")) {
                ((List<ServiceConfigurationProperty>) entry.getValue()).add(
                        sco.createProperty(item.trim(), com.alvitra.service.osf.config.ServicePropertyType.STRING, null));
            }
            list.add(entry);
            return;
        }
        int index = Integer.parseInt(inBrackets);
        String key = name.indexOf("].") > 0 ? name.substring(name.indexOf("].") + 2) : null;
        ServiceConfigurationProperty template = list.isEmpty() ? templates.get(listProp.getName()) : list.get(0);
        while (list.size() <= index) {
            // a new entry is made like the first (template) entry, or as a plain string
            list.add(template == null ? sco.createProperty(listProp.getName(), com.alvitra.service.osf.config.ServicePropertyType.STRING, null)
                    : copy(sco, template));
        }
        ServiceConfigurationProperty entry = list.get(index);
        if (key == null) {
            setValue(entry, text);
        } else {
            ServiceConfigurationProperty child = ((Hashtable<String, ServiceConfigurationProperty>) entry.getValue()).get(key);
            if (child == null) throw new ServiceConfigurationException("No key '" + key + "' in " + name);
            setValue(child, text);
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceConfigurationProperty copy(ServiceConfigurationObject sco, ServiceConfigurationProperty from) {
        ServiceConfigurationProperty to = sco.createProperty(from.getName(), from.getType(), from.getGroup());
        to.setLabel(from.getLabel());
        to.setDescription(from.getDescription());
        to.setRange(from.getRange());
        if (from.getValue() instanceof Hashtable) {
            Hashtable<String, ServiceConfigurationProperty> table = (Hashtable<String, ServiceConfigurationProperty>) to.getValue();
            for (ServiceConfigurationProperty child : ((Hashtable<String, ServiceConfigurationProperty>) from.getValue()).values()) {
                table.put(child.getName(), copy(sco, child));
            }
        } else if (!(from.getValue() instanceof List)) {
            to.setValue(from.getValue());
        }
        return to;
    }

    private static void setValue(ServiceConfigurationProperty prop, String text) throws ServiceConfigurationException {
        switch (prop.getType()) {
            case NUMERIC:
                try {
                    prop.setValue(Long.valueOf(text.trim()));
                } catch (NumberFormatException e) {
                    throw new ServiceConfigurationException(prop.getName() + " takes a number, not '" + text + "'");
                }
                break;
            case BOOLEAN: prop.setValue(Boolean.valueOf(text.trim())); break;
            case PASSWORD: prop.setValue(new PasswordPropertyValue(text)); break;
            case OBJECT:
                ObjectPropertyValue old = (ObjectPropertyValue) prop.getValue();
                prop.setValue(old == null ? new ObjectPropertyValue(text)
                        : new ObjectPropertyValue(text, old.getObjectType(), old.getReferenceContext()));
                break;
            case CLIENT_FACTORY:
                prop.setValue(new ClientFactoryPropertyValue(text, factoryType(prop)));
                break;
            case TRANSPORT_FACTORY:
                prop.setValue(new TransportFactoryPropertyValue(text, factoryType(prop)));
                break;
            case JDBC_FACTORY:
                prop.setValue(new JDBCFactoryPropertyValue(text, factoryType(prop)));
                break;
            case LIST:
            case TABLE: throw new ServiceConfigurationException(prop.getName() + " is a " + prop.getType() + ": set its entries as name[i]=value");
            default: prop.setValue(text);
        }
    }

    /** The factory type the prototype's value gives, kept when only the factory name is set. */
    private static String factoryType(ServiceConfigurationProperty prop) {
        return prop.getValue() == null ? null : ((FactoryPropertyValue) prop.getValue()).getFactoryType();
    }

    /** Deploys, inits and starts the service; an init failure undeploys it and is thrown. */
    public ServiceContextImpl deploy(ServiceConfigurationObject sco) throws Exception {
        ServiceContextImpl ctx = runtime.deploy(sco);
        try {
            ServiceContextImpl.setInitialising(ctx);
            ctx.getService().init();
        } catch (Throwable t) {
            runtime.undeploy(ctx);
            throw t instanceof Exception ? (Exception) t : new Exception(t);
        } finally {
            ServiceContextImpl.setInitialising(null);
        }
        ctx.getService().start();
        deployed.add(ctx);
        return ctx;
    }

    /**
     * Routes a request to the handler of that method: a datagram as it is (stamped with the
     * handler's request id), any other object wrapped in a DataEvent of that id. Waits until the
     * deployed handlers have run it.
     */
    public void send(ServiceContextImpl ctx, String method, Object request) throws Exception {
        EventHandler handler = null;
        for (EventHandler h : ctx.getServiceConfiguration().getEventHandlers()) {
            // of several handlers of one method (overloads), the one whose request type takes the request
            if (h.getMethodName().equals(method) && (handler == null || !accepts(handler, request))) handler = h;
        }
        if (handler == null) throw new IllegalArgumentException("No handler for method " + method);
        ImmutableEventDatagram datagram;
        if (request instanceof ImmutableEventDatagram) {
            datagram = (ImmutableEventDatagram) request;
            if (!handler.getRequestEventId().equals(datagram.getEventId()) && datagram instanceof IAbstractDataEvent) {
                ((IAbstractDataEvent) datagram).setEventId(handler.getRequestEventId());
            }
        } else {
            DataEvent event = ServiceContextImpl.createDataEvent(handler.getRequestEventId());
            event.setData(request);
            datagram = event;
        }
        for (Future<?> delivery : runtime.getEventBus().route(datagram)) {
            delivery.get();
        }
    }

    /**
     * Raises a datagram on the bus as a service would (an exception on the exception channel):
     * the record and the consumers see it, and it is routed to the handlers bound to its id, which
     * are waited for.
     */
    public void raise(ImmutableEventDatagram datagram) throws Exception {
        String kind = datagram instanceof com.alvitra.sdo.ExceptionEventDatagram ? EventBus.EXCEPTION : EventBus.EVENT;
        for (Future<?> delivery : runtime.getEventBus().publish(kind, datagram)) {
            delivery.get();
        }
    }

    private boolean accepts(EventHandler handler, Object request) {
        try {
            return Class.forName(runtime.getSemanticTypeCache().lookupSemanticType(handler.getRequestType()).getClassName())
                    .isInstance(request);
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops, destroys and undeploys every service this host deployed. */
    public void shutdown() {
        for (ServiceContextImpl ctx : deployed) {
            try {
                ctx.getService().stop();
                ctx.getService().destroy();
            } catch (Exception e) {
                ctx.logError("Unable to stop: " + e);
            }
            runtime.undeploy(ctx);
        }
        deployed.clear();
        runtime.getEventBus().removeListener(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ServiceHost <service class> [name=value ...] [--send <handler method> <request.xml>]... [--raise <event.xml>]... [--statement <text>]... [--seconds N]");
            System.exit(2);
        }
        List<String> overrides = new ArrayList<>();
        List<String[]> steps = new ArrayList<>();
        long seconds = -1;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--send") && i + 2 < args.length) {
                steps.add(new String[] { args[i], args[++i], args[++i] });
            } else if ((args[i].equals("--raise") || args[i].equals("--statement")) && i + 1 < args.length) {
                steps.add(new String[] { args[i], args[++i] });
            } else if (args[i].equals("--seconds") && i + 1 < args.length) {
                seconds = Long.parseLong(args[++i]);
            } else {
                overrides.add(args[i]);
            }
        }
        ServiceHost host = new ServiceHost();
        host.print = true;
        ServiceContextImpl ctx;
        try {
            ctx = host.deploy(configure(args[0], overrides.toArray(new String[0])));
        } catch (Throwable t) {
            System.err.println("Service failed to initialise: " + t);
            System.exit(1);
            return;
        }
        for (String[] step : steps) {
            if (step[0].equals("--statement")) {
                com.alvitra.sdo.operation.SLResponse response = host.runtime.executeStatement(step[1]);
                System.out.println("STATEMENT " + step[1] + (response.isOK() ? "" : " FAILED"));
                if (response.getRowSet() != null) new com.alvitra.sdo.rowset.RowSetPrinter().print(response.getRowSet());
                else System.out.println(response.getText() != null ? response.getText() : response.getException());
                continue;
            }
            String xml = new String(Files.readAllBytes(new File(step[step.length - 1]).toPath()), StandardCharsets.UTF_8);
            Object request = XSerializerFactory.getInstance().getDefaultSerializer().deserialize(xml);
            if (step[0].equals("--raise")) host.raise((ImmutableEventDatagram) request);
            else host.send(ctx, step[1], request);
        }
        if (seconds >= 0) {
            Thread.sleep(seconds * 1000);
        } else if (ctx.getService() instanceof AbstractDaemonService) {
            System.err.println("Running; press Enter to stop.");
            System.in.read();
        }
        host.shutdown();
        RuntimeState.shutdown();
        System.exit(0);
    }
}
