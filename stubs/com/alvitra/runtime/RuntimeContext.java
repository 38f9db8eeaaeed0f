/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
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
        loadRepositoryRegistrations();
    }

    /**
     * The semantic types and event prototypes the repository declares, beside the built-in ones:
     * {@code <repository>/types.properties} (type name = class name) and
     * {@code <repository>/prototypes.properties} (event id = event class simple name, or
     * {@code DataEvent <semantic type>} for a DataEvent whose payload has that type).
     */
    private static void loadRepositoryRegistrations() {
        File repository = SemanticObjectReferenceStore.getRepositoryDir();
        try {
            Properties types = load(new File(repository, "types.properties"));
            for (String name : types.stringPropertyNames()) {
                if (!TypeFactory.existsSemanticType(name)) {
                    TypeFactory.addSemanticType(new SemanticType(name, types.getProperty(name).trim()));
                }
            }
            Properties prototypes = load(new File(repository, "prototypes.properties"));
            for (String id : prototypes.stringPropertyNames()) {
                String[] prototype = prototypes.getProperty(id).trim().split("\\s+");
                if (prototype.length > 1) SDOUtils.addDataEventPrototype(id, prototype[1]);
                else SDOUtils.addEventPrototype(prototype[0], id);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Invalid registration in repository " + repository + ": " + e, e);
        }
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
        }
        return properties;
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
        loadRepositoryRegistrations(); // a deploy sees the repository's registrations as they are now
        Service service = (Service) Class.forName(sco.getServiceClassName(), true, getSystemClassLoaderChain())
                .getConstructor().newInstance();
        ServiceContextImpl ctx = new ServiceContextImpl(this, service, sco);
        com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation dsl =
                service.getClass().getAnnotation(com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation.class);
        if (dsl != null) {
            ctx.setDSLProvider((com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider) dsl.clazz()
                    .getConstructor(String.class, ServiceContext.class).newInstance(sco.getServiceName(), ctx));
        }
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

    private final com.alvitra.sef.service.ServiceManager serviceManager = new com.alvitra.sef.service.ServiceManager();

    public com.alvitra.sef.service.ServiceManager getServiceManager() { return serviceManager; }

    /**
     * Host: hands a DSL statement to the first deployed service that answers it (through the DSL
     * provider its class names, or as a DSLProcessor whose type registered a syntax that takes the
     * text) and returns its answer.
     */
    public com.alvitra.sdo.operation.SLResponse executeStatement(String text) throws Exception {
        for (ServiceContextImpl ctx : contexts.values()) {
            com.alvitra.sdo.operation.SLResponse answer = ctx.getDSLProvider() == null ? null
                    : ctx.getDSLProvider().execute(text, null, 0, ctx.getService());
            if (answer != null) return answer;
            com.alvitra.sef.service.dsl.DSLSyntaxFactory factory =
                    serviceManager.getDSLSyntaxFactoryManager().lookupDSLSyntaxFactory(ctx.getType());
            com.alvitra.slex.lang.DSLStatement statement = factory == null ? null : factory.parse(text);
            if (statement != null && ctx.getService() instanceof com.alvitra.sef.service.dsl.DSLProcessor) {
                return ((com.alvitra.sef.service.dsl.DSLProcessor) ctx.getService()).onStatement(statement);
            }
        }
        return new com.alvitra.sdo.operation.SLResponse("No deployed service takes the statement '" + text + "'.", false);
    }

    private final com.alvitra.repository.cli.RepositoryAccessor repositoryAccessor = new com.alvitra.repository.cli.RepositoryAccessor();

    /** The object repository (folders and XML files below alvitra.repository). */
    public com.alvitra.repository.cli.RepositoryAccessor getRepositoryAccessor() { return repositoryAccessor; }
}
