/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service;

import java.util.Hashtable;
import java.util.List;

import com.alvitra.runtime.RuntimeState;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;

/** What the host gives one deployed service: its configuration, its log and the event bus. */
public interface ServiceContext extends ServiceLogger {
    String getName();
    String getType();
    ServiceConfigurationObject getServiceConfiguration();
    RuntimeState getState();
    ServiceLogger getLogger();
    void suspend() throws ServiceFrameworkException;

    boolean existsProperty(String name);
    String lookupStringProperty(String name) throws ServiceConfigurationException;
    String lookupEnumProperty(String name) throws ServiceConfigurationException;
    Boolean lookupBooleanProperty(String name) throws ServiceConfigurationException;
    Long lookupNumericProperty(String name) throws ServiceConfigurationException;
    List<ServiceConfigurationProperty> lookupListProperty(String name) throws ServiceConfigurationException;
    Hashtable<String, ServiceConfigurationProperty> lookupTableProperty(String name) throws ServiceConfigurationException;
    ObjectPropertyValue lookupObjectProperty(String name) throws ServiceConfigurationException;

    void raiseEvent(ImmutableEventDatagram event, long ttl) throws FabricEventSourceException;
    void raiseException(ExceptionEventDatagram exception) throws FabricEventSourceException;
    void raiseAdvisory(ImmutableEventDatagram advisory) throws FabricEventSourceException;
    EventDatagram createResponseEvent(String handlerMethodName) throws DatagramFactoryException;

    void setSuspectState(SuspectState.SuspectStateOriginator originator, String reason);
    void resetSuspectState(SuspectState.SuspectStateOriginator originator);

    /** The clear text of a PASSWORD property. */
    String lookupPasswordProperty(String name) throws ServiceConfigurationException;
    /** Stamps this service's identity on an event it raises; may be null. */
    IdentityPlugin getIdentityPlugin();
    com.alvitra.cli.ds.DataspaceAccessor createDataspaceAccessor(com.alvitra.cli.ds.DataspaceType type, String name)
            throws com.alvitra.sef.accessor.FabricComponentAccessorException;
    com.alvitra.sef.pkg.PackageManifestManager getPackageManifestManager();
    com.alvitra.service.osf.transports.TransportFactory lookupTransportFactoryProperty(String name) throws ServiceConfigurationException;
    com.alvitra.service.osf.clients.ClientFactory lookupClientFactoryProperty(String name) throws ServiceConfigurationException;
    /** The JDBC factory a JDBC_FACTORY property names, from the repository's factories folder. */
    com.alvitra.service.osf.jdbc.JDBCFactory lookupJdbcFactoryProperty(String name)
            throws ServiceConfigurationException, com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationException;
    com.alvitra.lib.utils.MacroProcessor getMacroProcessor();
    com.alvitra.sef.moderator.Moderator getModerator();
}
