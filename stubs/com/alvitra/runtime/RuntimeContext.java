/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.Service;

/**
 * The runtime singleton: type cache, prototype registry, serializer factories, the event bus and
 * the deployed services with their contexts.
 */
public class RuntimeContext {
    private static final RuntimeContext INSTANCE = new RuntimeContext();

    private final EventBus eventBus = new EventBus(this);
    private final Map<Service, ServiceContextImpl> contexts = new ConcurrentHashMap<>();

    private RuntimeContext() {
        // boot the registries: built-in semantic types and event prototypes
        SemanticTypeCache.getInstance();
        DatagramPrototypeFactory.getInstance();
        EventDatagramFactory.getInstance();
        // events are written under their simple class names
        for (String name : EventDatagramFactory.getBuiltInEventClassNames()) {
            try {
                XSerializerFactory.getInstance().alias(new SemanticType(name,
                        EventDatagramFactory.getInstance().newEventInstance(name).getClass().getName()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static RuntimeContext getInstance() { return INSTANCE; }

    public SemanticTypeCache getSemanticTypeCache() { return SemanticTypeCache.getInstance(); }
    public EventDatagramFactory getEventDatagramFactory() { return EventDatagramFactory.getInstance(); }
    public DatagramPrototypeFactory getDatagramPrototypeFactory() { return DatagramPrototypeFactory.getInstance(); }
    public DatagramFactoryManager getDatagramFactoryManager() { return DatagramFactoryManager.getInstance(); }
    public XSerializerFactory getXSerializerFactory() { return XSerializerFactory.getInstance(); }
    public XSerializer getXSerializer() { return XSerializerFactory.getInstance().getDefaultSerializer(); }
    public JSONSerializerFactory getJSONSerializerFactory() { return JSONSerializerFactory.getInstance(); }
    public TextSerializer getJSONSerializer() { return JSONSerializerFactory.getInstance().getDefaultSerializer(); }

    /** The class loader of all service packages (one flat class path here). */
    public ClassLoader getSystemClassLoaderChain() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : RuntimeContext.class.getClassLoader();
    }

    public ServiceContext lookupServiceContext(Service service) throws RuntimeContextException {
        ServiceContextImpl ctx = contexts.get(service);
        if (ctx == null) throw new RuntimeContextException("Service " + service + " is not deployed.");
        return ctx;
    }

    /** Host: instantiates the configured service class and binds a new context to it. */
    public ServiceContextImpl deploy(ServiceConfigurationObject sco) throws Exception {
        Service service = (Service) Class.forName(sco.getServiceClassName(), true, getSystemClassLoaderChain())
                .getConstructor().newInstance();
        ServiceContextImpl ctx = new ServiceContextImpl(this, service, sco);
        contexts.put(service, ctx);
        return ctx;
    }

    /** Host: removes a service from the bus and the registry. */
    public void undeploy(ServiceContextImpl ctx) {
        contexts.remove(ctx.getService());
        ctx.shutdown();
    }

    Iterable<ServiceContextImpl> getDeployedContexts() { return contexts.values(); }

    public EventBus getEventBus() { return eventBus; }

    private DataspaceManager dataspaceManager;

    /** The dataspaces (H2), opened on first use. */
    public synchronized DataspaceManager getDataspaceManager() {
        if (dataspaceManager == null) dataspaceManager = new DataspaceManager();
        return dataspaceManager;
    }

    private final Moderator moderator = new Moderator(this);

    public Moderator getModerator() { return moderator; }

    /** Whether a service of that name is deployed. */
    public boolean isDeployed(String serviceName) {
        for (ServiceContextImpl ctx : contexts.values()) {
            if (serviceName.equals(ctx.getName())) return true;
        }
        return false;
    }

    /** The package manifest of the runtime: its class loader is the chain of all service packages. */
    public com.alvitra.sef.pkg.PackageManifestManager getPackageManifestManager() {
        return new com.alvitra.sef.pkg.PackageManifestManager(getSystemClassLoaderChain());
    }

    private final com.alvitra.repository.cli.RepositoryAccessor repositoryAccessor = new com.alvitra.repository.cli.RepositoryAccessor();

    /** The object repository (folders and XML files below alvitra.repository). */
    public com.alvitra.repository.cli.RepositoryAccessor getRepositoryAccessor() { return repositoryAccessor; }
}
