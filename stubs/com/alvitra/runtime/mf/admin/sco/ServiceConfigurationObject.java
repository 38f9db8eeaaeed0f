/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.sco;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.EventHandlersConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

/** The configuration of one service: its class, handlers, properties, and the ids it may raise. */
public class ServiceConfigurationObject implements ConfigurationObject, EventHandlersConfiguration, Serializable {
    private static final long serialVersionUID = 1L;
    private String serviceName;
    private final String serviceType;
    private String serviceClassName;
    private String serviceDescription;
    private String serviceDisplayName;
    private InvokeMode invokeMode = InvokeMode.ASYNC;
    private boolean interruptableService;
    private final ServiceConfigurationProperties properties = new ServiceConfigurationProperties();
    private final List<EventHandler> eventHandlers = new ArrayList<>();
    private final List<String> actionableEvents = new ArrayList<>();
    private final List<String> exceptions = new ArrayList<>();

    ServiceConfigurationObject(String serviceName, String serviceType) {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getServiceType() { return serviceType; }
    public String getServiceClassName() { return serviceClassName; }
    public void setServiceClassName(String serviceClassName) { this.serviceClassName = serviceClassName; }
    public String getServiceDescription() { return serviceDescription; }
    public void setServiceDescription(String serviceDescription) { this.serviceDescription = serviceDescription; }
    public String getServiceDisplayName() { return serviceDisplayName; }
    public void setServiceDisplayName(String serviceDisplayName) { this.serviceDisplayName = serviceDisplayName; }
    public InvokeMode getInvokeMode() { return invokeMode; }
    public void setInvokeMode(InvokeMode invokeMode) { this.invokeMode = invokeMode; }
    public boolean isInterruptableService() { return interruptableService; }
    public void setInterruptableService(boolean interruptableService) { this.interruptableService = interruptableService; }

    /** A new property of that type; it is not part of the configuration until added. */
    public ServiceConfigurationProperty createProperty(String name, ServicePropertyType type, String group) {
        return new ServiceConfigurationProperty(name, type, group);
    }

    public void addProperty(ServiceConfigurationProperty prop) { properties.addProperty(prop); }
    public boolean hasProperty(String name) { return properties.hasProperty(name); }
    @Override
    public ServiceConfigurationProperties getServiceConfigurationProperties() { return properties; }

    public void addEventHandler(EventHandler handler) { eventHandlers.add(handler); }
    @Override
    public List<EventHandler> getEventHandlers() { return eventHandlers; }

    public void addActionableEvent(String eventId) { actionableEvents.add(eventId); }
    public boolean existsActionableEvent(String eventId) { return actionableEvents.contains(eventId); }
    public void addException(String exceptionId) { exceptions.add(exceptionId); }
    public boolean existsException(String exceptionId) { return exceptions.contains(exceptionId); }
}
