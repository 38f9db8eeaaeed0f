/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.alvitra.Trace;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceLogger;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

/**
 * The context of one deployed service: reads its configuration, raises onto the bus, and runs the
 * requests routed to its handlers (ASYNC in order on a dispatcher thread of its own, DIRECT on the
 * raiser's thread).
 */
public class ServiceContextImpl implements ServiceContext {
    private final RuntimeContext runtime;
    private final Service service;
    private final ServiceConfigurationObject sco;
    private final RuntimeState state = new RuntimeState();
    private final ThreadLocal<ImmutableEventDatagram> currentRequest = new ThreadLocal<>();
    private ThreadPoolExecutor dispatcher;
    private volatile Thread invoking;
    private volatile String suspectReason;
    private com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider dslProvider;

    ServiceContextImpl(RuntimeContext runtime, Service service, ServiceConfigurationObject sco) {
        this.runtime = runtime;
        this.service = service;
        this.sco = sco;
        if (sco.getInvokeMode() != InvokeMode.DIRECT) {
            dispatcher = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "dispatcher-" + sco.getServiceName());
                t.setDaemon(true);
                return t;
            });
        }
    }

    public Service getService() { return service; }

    /** The DSL provider the service's class names, built on deploy; null if none. */
    public com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider getDSLProvider() { return dslProvider; }
    void setDSLProvider(com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider provider) { dslProvider = provider; }
    @Override public String getName() { return sco.getServiceName(); }
    @Override public String getType() { return sco.getServiceType(); }
    @Override public ServiceConfigurationObject getServiceConfiguration() { return sco; }
    @Override public RuntimeState getState() { return state; }
    @Override public ServiceLogger getLogger() { return this; }
    @Override public void suspend() throws ServiceFrameworkException { service.suspend(); }
    public String getSuspectReason() { return suspectReason; }

    @Override public void logInfo(String message) { Trace.logInfo(getName(), message); }
    @Override public void logError(String message) { Trace.logError(getName(), message); }
    @Override public void logDebug(String message) { Trace.logDebug(getName(), message); }

    // ---- properties

    @Override
    public boolean existsProperty(String name) { return sco.hasProperty(name); }

    private Object value(String name) throws ServiceConfigurationException {
        return sco.getServiceConfigurationProperties().getProperty(name).getValue();
    }

    @Override
    public String lookupStringProperty(String name) throws ServiceConfigurationException {
        Object value = value(name);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String lookupEnumProperty(String name) throws ServiceConfigurationException {
        return lookupStringProperty(name);
    }

    @Override
    public Boolean lookupBooleanProperty(String name) throws ServiceConfigurationException {
        Object value = value(name);
        return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    @Override
    public Long lookupNumericProperty(String name) throws ServiceConfigurationException {
        Object value = value(name);
        try {
            return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new ServiceConfigurationException("Property '" + name + "' is not a number: " + value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServiceConfigurationProperty> lookupListProperty(String name) throws ServiceConfigurationException {
        return (List<ServiceConfigurationProperty>) typed(name, ServicePropertyType.LIST);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Hashtable<String, ServiceConfigurationProperty> lookupTableProperty(String name) throws ServiceConfigurationException {
        return (Hashtable<String, ServiceConfigurationProperty>) typed(name, ServicePropertyType.TABLE);
    }

    @Override
    public ObjectPropertyValue lookupObjectProperty(String name) throws ServiceConfigurationException {
        return (ObjectPropertyValue) typed(name, ServicePropertyType.OBJECT);
    }

    private Object typed(String name, ServicePropertyType type) throws ServiceConfigurationException {
        ServiceConfigurationProperty prop = sco.getServiceConfigurationProperties().getProperty(name);
        if (prop.getType() != type) {
            throw new ServiceConfigurationException("Property '" + name + "' is " + prop.getType() + ", not " + type + ".");
        }
        return prop.getValue();
    }

    // ---- raising

    @Override
    public void raiseEvent(ImmutableEventDatagram event, long ttl) throws FabricEventSourceException {
        publish(EventBus.EVENT, event);
    }

    @Override
    public void raiseException(ExceptionEventDatagram exception) throws FabricEventSourceException {
        publish(EventBus.EXCEPTION, exception);
    }

    @Override
    public void raiseAdvisory(ImmutableEventDatagram advisory) throws FabricEventSourceException {
        publish(EventBus.ADVISORY, advisory);
    }

    private void publish(String kind, ImmutableEventDatagram datagram) throws FabricEventSourceException {
        if (datagram == null) throw new FabricEventSourceException("Nothing to raise.", null);
        runtime.getEventBus().publish(kind, datagram);
    }

    @Override
    public EventDatagram createResponseEvent(String handlerMethodName) throws DatagramFactoryException {
        for (EventHandler handler : sco.getEventHandlers()) {
            if (handler.getMethodName().equals(handlerMethodName) && handler.getResponseEventId() != null) {
                EventDatagram response = EventDatagramFactory.getInstance().createEvent(handler.getResponseEventId());
                copyIdentity(currentRequest.get(), response);
                return response;
            }
        }
        throw new DatagramFactoryException("No response is bound to handler method '" + handlerMethodName + "'.");
    }

    @Override
    public void setSuspectState(SuspectState.SuspectStateOriginator originator, String reason) {
        suspectReason = reason;
        logError("Suspect state set by " + originator + ": " + reason);
    }

    @Override
    public void resetSuspectState(SuspectState.SuspectStateOriginator originator) {
        suspectReason = null;
    }

    // ---- handler dispatch

    /** Queues the datagram for every handler of this service whose request is bound to its id. */
    List<Future<?>> deliver(ImmutableEventDatagram request) {
        List<Future<?>> deliveries = new ArrayList<>();
        for (EventHandler handler : sco.getEventHandlers()) {
            if (request.getEventId() != null && request.getEventId().equals(handler.getRequestEventId())) {
                deliveries.add(dispatch(handler, request));
            }
        }
        return deliveries;
    }

    /** Runs one request through one handler, on the dispatcher thread or (DIRECT) on this thread. */
    public Future<?> dispatch(EventHandler handler, ImmutableEventDatagram request) {
        Runnable call = () -> invoke(handler, request);
        if (dispatcher == null) {
            call.run();
            return CompletableFuture.completedFuture(null);
        }
        return dispatcher.submit(call);
    }

    private void invoke(EventHandler handler, ImmutableEventDatagram request) {
        currentRequest.set(request);
        invoking = Thread.currentThread();
        try {
            Object argument = request;
            Method method = findMethod(handler, request);
            if (method == null) {
                argument = payloadOf(request);
                method = findMethod(handler, argument);
            }
            if (method == null) {
                throw new ServiceFrameworkException(6108, "No handler method '" + handler.getMethodName()
                        + "' accepts " + (argument == null ? "null" : argument.getClass().getName()));
            }
            Object result = method.invoke(service, argument);
            raiseResponse(handler, request, result);
        } catch (InvocationTargetException e) {
            raiseFailure(e.getCause());
        } catch (Throwable t) {
            raiseFailure(t);
        } finally {
            invoking = null;
            currentRequest.remove();
        }
    }

    /**
     * The handler method that takes the datagram itself: when the binding is an event binding, the
     * bound type is "event", the parameter is a datagram type, or the datagram has no payload.
     * Otherwise null, and the payload is passed.
     */
    private Method findMethod(EventHandler handler, ImmutableEventDatagram request) {
        boolean wantsDatagram = handler.isRequestEventBinding() || "event".equals(handler.getRequestType())
                || !(request instanceof DataEvent || request instanceof OpaqueEvent);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(handler.getMethodName()) && m.getParameterCount() == 1) {
                Class<?> type = m.getParameterTypes()[0];
                if (ImmutableEventDatagram.class.isAssignableFrom(type) && type.isInstance(request)) return m;
                if (wantsDatagram && type.isInstance(request)) return m;
            }
        }
        return null;
    }

    private Method findMethod(EventHandler handler, Object argument) {
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(handler.getMethodName()) && m.getParameterCount() == 1
                    && (argument == null ? !m.getParameterTypes()[0].isPrimitive() : m.getParameterTypes()[0].isInstance(argument))) {
                return m;
            }
        }
        return null;
    }

    private static Object payloadOf(ImmutableEventDatagram request) throws Exception {
        if (request instanceof DataEvent) return ((DataEvent) request).getData();
        return ((OpaqueEvent) request).getData();
    }

    /**
     * A returned datagram is raised as it is, re-stamped with the bound response id if it carries
     * another; a plain object is wrapped in a DataEvent of the response id. Nothing for null or void.
     */
    private void raiseResponse(EventHandler handler, ImmutableEventDatagram request, Object result) throws Exception {
        String responseId = handler.getResponseEventId();
        if (result == null || responseId == null) return;
        EventDatagram response;
        if (result instanceof EventDatagram) {
            response = (EventDatagram) result;
            if (!responseId.equals(response.getEventId()) && response instanceof IAbstractDataEvent) {
                ((IAbstractDataEvent) response).setEventId(responseId);
            }
        } else {
            DataEvent wrapper = createDataEvent(responseId);
            wrapper.setData(result);
            response = wrapper;
        }
        copyIdentity(request, response);
        publish(EventBus.EVENT, response);
    }

    /** A DataEvent of that id: from its prototype when one is registered, else a plain DataEvent. */
    public static DataEvent createDataEvent(String eventId) throws DatagramFactoryException {
        EventDatagram event = DatagramPrototypeFactory.getInstance().existsEventId(eventId)
                ? EventDatagramFactory.getInstance().createEvent(eventId) : null;
        if (event instanceof DataEvent) return (DataEvent) event;
        DataEvent dataEvent = new DataEvent();
        dataEvent.setEventId(eventId);
        return dataEvent;
    }

    private void raiseFailure(Throwable t) {
        try {
            if (t instanceof ExceptionEventDatagram) {
                publish(EventBus.EXCEPTION, (ExceptionEventDatagram) t);
            } else {
                logError("Handler failed: " + t);
                publish(EventBus.EXCEPTION, new ServiceFrameworkException(6108, t));
            }
        } catch (FabricEventSourceException e) {
            logError("Unable to raise the failure: " + e.getMessage());
        }
    }

    private static void copyIdentity(ImmutableEventDatagram from, EventDatagram to) {
        if (from == null || to == null) return;
        to.setCorrelationId(from.getCorrelationId());
        to.setEventGroupId(from.getEventGroupId());
        to.setEventKey(from.getEventKey());
    }

    /** Interrupts the handler in progress and drops the queued requests (AbstractCancellableService). */
    public void cancelRequests() {
        Thread t = invoking;
        if (dispatcher != null) {
            dispatcher.getQueue().clear();
        }
        if (t != null) t.interrupt();
    }

    void shutdown() {
        if (dispatcher != null) dispatcher.shutdownNow();
        for (Runnable closer : closers) closer.run();
    }

    @Override
    public String lookupPasswordProperty(String name) throws ServiceConfigurationException {
        return ((PasswordPropertyValue) typed(name, ServicePropertyType.PASSWORD)).getClearText();
    }

    /** Stamps the service name (UTF-8) as the event source. */
    @Override
    public com.alvitra.sef.service.IdentityPlugin getIdentityPlugin() {
        return event -> event.setEventSource(getName().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** An accessor of an existing dataspace, on a connection of its own. */
    @Override
    public com.alvitra.cli.ds.DataspaceAccessor createDataspaceAccessor(com.alvitra.cli.ds.DataspaceType type, String name)
            throws com.alvitra.sef.accessor.FabricComponentAccessorException {
        return runtime.getDataspaceManager().openAccessor(type, name);
    }

    @Override
    public com.alvitra.sef.pkg.PackageManifestManager getPackageManifestManager() {
        return new com.alvitra.sef.pkg.PackageManifestManager(service.getClass().getClassLoader());
    }

    /** The factory that the TRANSPORT_FACTORY value names, from the repository's factories folder. */
    @Override
    public com.alvitra.service.osf.transports.TransportFactory lookupTransportFactoryProperty(String name) throws ServiceConfigurationException {
        Object value = typed(name, ServicePropertyType.TRANSPORT_FACTORY);
        if (!(value instanceof com.alvitra.service.osf.config.TransportFactoryPropertyValue)) {
            throw new ServiceConfigurationException("Property '" + name + "' names no transport factory.");
        }
        try {
            return com.alvitra.service.osf.transports.TransportFactory.getFactory(
                    ((com.alvitra.service.osf.config.TransportFactoryPropertyValue) value).getFactoryName());
        } catch (com.alvitra.runtime.mf.admin.tfo.TransportConfigurationException e) {
            throw new ServiceConfigurationException(e);
        }
    }

    /** The factory a CLIENT_FACTORY property names, built from its file in the repository. */
    @Override
    public com.alvitra.service.osf.clients.ClientFactory lookupClientFactoryProperty(String name) throws ServiceConfigurationException {
        Object value = typed(name, ServicePropertyType.CLIENT_FACTORY);
        if (value == null) throw new ServiceConfigurationException("Property '" + name + "' names no client factory.");
        return new com.alvitra.service.osf.clients.ClientFactory(
                ((com.alvitra.service.osf.config.ClientFactoryPropertyValue) value).getFactoryName());
    }

    // ---- what the service opens while it initialises (fabric connections) is closed when it is undeployed

    private static final ThreadLocal<ServiceContextImpl> initialising = new ThreadLocal<>();
    private final List<Runnable> closers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The context whose service is initialising on this thread, or null. */
    public static ServiceContextImpl initialising() { return initialising.get(); }

    static void setInitialising(ServiceContextImpl ctx) {
        if (ctx == null) initialising.remove(); else initialising.set(ctx);
    }

    /** Runs when the service is undeployed. */
    public void addCloser(Runnable closer) { closers.add(closer); }

    /** The factory a JDBC_FACTORY property names, built from its file in the repository. */
    @Override
    public com.alvitra.service.osf.jdbc.JDBCFactory lookupJdbcFactoryProperty(String name)
            throws ServiceConfigurationException, com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationException {
        Object value = typed(name, ServicePropertyType.JDBC_FACTORY);
        if (value == null) throw new ServiceConfigurationException("Property '" + name + "' names no JDBC factory.");
        return new com.alvitra.service.osf.jdbc.JDBCFactory(((com.alvitra.service.osf.config.JDBCFactoryPropertyValue) value).getFactoryName());
    }

    /** Expands ${name} from the system properties and the environment. */
    @Override
    public com.alvitra.lib.utils.MacroProcessor getMacroProcessor() {
        return new com.alvitra.lib.utils.MacroProcessor();
    }

    @Override
    public com.alvitra.sef.moderator.Moderator getModerator() { return runtime.getModerator(); }
}
