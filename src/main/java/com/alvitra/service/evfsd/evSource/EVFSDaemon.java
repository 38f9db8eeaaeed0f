/*
 * Runs a set of directory monitors on one shared scheduled thread pool. doInit reads the pool
 * size, the transaction log directory and the "monitors" list, builds one DirectoryMonitor per
 * table entry, keeps it in a map keyed by its name and schedules it on the pool. start and resume
 * call start on every mapped monitor, suspend and stop call suspend, and destroy shuts the pool
 * down, so doInit must have run first. A static block registers event prototypes when the class
 * loads, and generateSco builds the deployment configuration with defaults for one monitor that
 * doInit later reads back.
 */
package com.alvitra.service.evfsd.evSource;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
      {@link EVFSDaemon} implements all configuration and management between {@link DirectoryMonitor}'s
      and host service.
 */
public class EVFSDaemon extends AbstractService {

    /** Service Name Constant. **/
    public static String SERVICE_NAME = "prototype";

    /** Service Type Constant. **/
    public static final String SERVICE_TYPE = "EVFSDaemon";

    /** Thread pool to manage threads used for {@link DirectoryMonitor}'s **/
    private ScheduledExecutorService monitorExecutorService;
    
    /** Map containing all directory monitors */
    private Map<String, DirectoryMonitor> monitors = new HashMap<String, DirectoryMonitor>();

    
    /**
    Registers the default event prototypes for file state changes, file content and snapshots.
    */
    static 
    {
        // Runs once when the class loads. On failure it only logs, and the class still loads
        // without the prototypes.
        try 
        {
          // These three event ids are the same ones that generateSco declares as actionable
          // events, each paired with the type name its prototype is built from.
          SDOUtils.addEventPrototype("FileEvent", "event.file.StateChange");
          SDOUtils.addEventPrototype("BytesEvent",
               "event.file.Content");
          SDOUtils.addEventPrototype("DataEvent", "event.snapshot");
        }
        catch (Exception e) 
        {
          Trace.logError(EVFSDaemon.class, "Unable to register default event prototypes.");
        }
    }
    
    
    /** Creates monitor for each current configuration  **/
    protected void doInit() 
    {
        Trace.logDebug(this, "Start to initialize EVFSDaemon...");
        
        try 
        {
            // The pool size limits how many monitor runs can happen at once. With the default of 5
            // and, for example, eight monitors, due runs wait for a free thread. A negative value
            // makes Executors throw IllegalArgumentException, which the catch below does not
            // handle.
            Long threadNumber = ctx.lookupNumericProperty("worker.threads");
            
            monitorExecutorService = Executors.newScheduledThreadPool(threadNumber.intValue());
      
            Trace.logDebug(this, "Number of threads: " + threadNumber);
            
            String tempDir = ctx.lookupStringProperty("txlog.dir");
            // Stored as the system property "EVFSDaemon.txlog.dir". That property is global to the
            // JVM, so another instance of this service overwrites it. It is set before any monitor
            // is built or scheduled, and a null directory makes System.setProperty throw
            // NullPointerException.
            System.setProperty(SERVICE_TYPE + "." + "txlog.dir", tempDir);
            
            Trace.logDebug(this, "Temporary directory is set to '" + tempDir + "'");
            
            
            // Each list element holds a Hashtable of properties keyed by name, in the same layout
            // that generateSco builds for its default monitor.
            List<ServiceConfigurationProperty> list = ctx.lookupListProperty("monitors");
            
            Trace.logDebug(this, "Start to create directory monitors...");
            
            for (ServiceConfigurationProperty monitorSCO : list)
            {

                // If an element's value is not a Hashtable, this cast throws ClassCastException,
                // which escapes doInit because only ServiceConfigurationException is caught.
                @SuppressWarnings("unchecked")
                Hashtable<String, ServiceConfigurationProperty> table = 
                    (Hashtable<String, ServiceConfigurationProperty>) monitorSCO.getValue();
                
                // A missing name gives the empty string. The directory, interval, recursion and
                // sort keys below are required, and a missing one fails with NullPointerException
                // on get(...).getValue().
                String monitorName = table.get("monitor.name") != null? 
                        table.get("monitor.name").getValue().toString() : "";
                String dirToWatch = table.get("monitor.dir").getValue().toString();
                // The interval is stored as a Long and is used as milliseconds. For example, 1000
                // means one second between the end of one run and the start of the next.
                int delay = ((Long) table.get("monitor.interval").getValue()).intValue();
                boolean recursiveScan = (Boolean)table.get("recursive.scan").getValue();
                
                boolean existingAsCreated = false;
                
                // can be not configured for previous configurations
                try
                {
                    // Configurations without this key keep false. The empty catch also absorbs a
                    // null or non-Boolean value, so those also mean false.
                    existingAsCreated = (Boolean)table.get("existing.as.created").getValue();
                }
                catch (Exception e)
                {
                    
                }
                
                // valueOf needs the exact constant name, for example "MODIFICATION_TIME". Any
                // other text throws IllegalArgumentException out of doInit.
                FileSortStrategy sortStrategy = FileSortStrategy.valueOf(
                        table.get("sort.strategy").getValue().toString());
                   
                
                DirectoryMonitor monitor = new DirectoryMonitor(monitorName, dirToWatch, recursiveScan, 
                        sortStrategy, existingAsCreated, ctx);
                
                
                // Snapshot settings are optional. parseBoolean yields true only for "true" in any
                // letter case, so any other text disables snapshots.
                ServiceConfigurationProperty sendSnapshotElement = table.get("monitor.send.snapshots");
                
                if (sendSnapshotElement != null)
                {
                    boolean isSendSnapshot = Boolean.parseBoolean(sendSnapshotElement.getValue().toString());
                    
                    monitor.setSendSnapshots(isSendSnapshot);
                    
                    if (isSendSnapshot)
                    {
                        // The event id key is read only when snapshots are enabled, and in that
                        // case it must be present.
                        monitor.setSnapshotEventId(
                                (String)table.get("monitor.send.snapshots.eventid").getValue());
                    }
                }
                
                // A second monitor with an equal name replaces the first in the map. start,
                // suspend and stop then no longer reach the first one, although it stays scheduled
                // on the pool.
                monitors.put(monitor.getMonitorName(), monitor);
                // Scheduling happens during init, with an initial delay of 0, before start is
                // called. If one run throws, the executor suppresses every later run of that
                // monitor.
                monitorExecutorService.scheduleWithFixedDelay(monitor, 0, delay, TimeUnit.MILLISECONDS);
                
                Trace.logDebug(this, "Directory monitor '" + monitorName + 
                        "' looking for '" + dirToWatch + "' has been created");
            }
            
            Trace.logDebug(this, "All monitors have been created");
        } 
        catch (ServiceConfigurationException e) 
        {
            // Only configuration errors are wrapped here. Casting, lookup and enum errors pass out
            // of doInit unchanged.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        Trace.logDebug(this, "Initialization has been successfully finished.");
    }
    
    /**
     * {@inheritDoc}
     */
    public void destroy() 
    {
        Trace.logDebug(this, "Destroying EVFSDaemon...");
        
        // This needs the pool that doInit created. shutdown does not wait for running tasks, and
        // by default the executor drops pending periodic runs. Monitors stay in the map.
        monitorExecutorService.shutdown();
        
        Trace.logDebug(this, "EVFSDaemon destroyed");
    }
    
    /**
     * {@inheritDoc}
     */
    public void resume() 
    {
        Trace.logDebug(this, "Resuming EVFSDaemon...");
        
        for(DirectoryMonitor monitor : monitors.values()) 
        {
            // resume and start do the same thing: they restart every mapped monitor, and the pool
            // schedule is left as it is.
            monitor.start();
        }
        
        Trace.logDebug(this, "EVFSDaemon resumed");
    }

    /**
     * {@inheritDoc}
     */
    public void start() 
    {
        Trace.logDebug(this, "Starting EVFSDaemon...");
        
        for(DirectoryMonitor monitor : monitors.values()) 
        {
            monitor.start();
        }
        
        Trace.logDebug(this, "EVFSDaemon started");
    }
    
    /**
     * {@inheritDoc}
     */
    public void suspend() 
    {
        Trace.logDebug(this, "Suspending EVFSDaemon...");
        
        for(DirectoryMonitor monitor : monitors.values()) 
        {
            monitor.suspend();
        }
        
        Trace.logDebug(this, "EVFSDaemon suspended");
    }
    
    /**
     * {@inheritDoc}
     */
    public void stop() 
    {
        Trace.logDebug(this, "Stoping EVFSDaemon...");
        
        for(DirectoryMonitor monitor : monitors.values()) 
        {
            // stop only suspends the monitors, as suspend does. Their scheduled tasks stay on the
            // pool until destroy shuts it down.
            monitor.suspend();
        }
        
        Trace.logDebug(this, "EVFSDaemon stopped");
    }

    /** {@inheritDoc} */
    public int getMajorVersion() { return Version.getMajorVersion(); }
    
    /** {@inheritDoc} */
    public int getMinorVersion() { return Version.getMinorVersion(); }
    
    /** {@inheritDoc} */
    public int getMinorBuild()   { return Version.getBuild(); }

    /** {@inheritDoc} */
    public String getVersion()   { return Version.getVersionString(); }
    
    
    /** 
     * Generates Service Configuration Object required for service deployment.
     * 
     * @return {@link ServiceConfigurationObject}
     * @throws Exception
     */
    public static ServiceConfigurationObject generateSco() throws Exception 
    {                
        // The configuration name "prototype" and the type EVFSDaemon match the static SERVICE_NAME
        // and SERVICE_TYPE fields.
        ServiceConfigurationObject sco = 
            ServiceConfigurationFactory.createServiceConfiguration(
                    RuntimeContext.getInstance(), 
                    "prototype", 
                    SERVICE_TYPE, false);

        sco.setServiceClassName(
                EVFSDaemon.class.getName());
        sco.setServiceDescription(
        "Polls the specified file system directories and checks for any changes.");
        sco.setServiceDisplayName("EVFileSystem Daemon");
        sco.setInvokeMode(InvokeMode.ASYNC);

        ServiceConfigurationProperty prop = 
            sco.createProperty("worker.threads", 
                    ServicePropertyType.NUMERIC, null);
        prop.setLabel("Worker Threads");
        prop.setDescription("Specifies number of threads for monitors execution.");
        // Default pool size that doInit reads back as "worker.threads".
        prop.setValue(5);
        sco.addProperty(prop);
        
        prop = sco.createProperty("txlog.dir", 
                ServicePropertyType.STRING , null);
        prop.setLabel("Dynamic SQL Mode");
        prop.setDescription("Specifies directory name for file transactions log.");
        // A relative name by default, which doInit passes unchanged into the system property.
        prop.setValue("txlog");
        sco.addProperty(prop);
        
        ServiceConfigurationProperty monitors = 
            sco.createProperty("monitors", 
                    ServicePropertyType.LIST, null);
        monitors.setLabel("Monitors");
        monitors.setDescription("Contains list of all monitors.");
        
        sco.addProperty(monitors);


        // One template monitor table is appended to the list value. Its entries are then filled
        // under the same keys that doInit reads from each list element.
        ServiceConfigurationProperty monitor = 
            sco.createProperty("monitor", ServicePropertyType.TABLE, null);
        monitor.setLabel("Monitor");
        monitor.setDescription("Contains configuration of a monitor.");
        
        @SuppressWarnings("unchecked")
        List<ServiceConfigurationProperty> listValue = (List<ServiceConfigurationProperty>)monitors.getValue();
        
        listValue.add(monitor);
        
        @SuppressWarnings("unchecked")
        Hashtable<String, ServiceConfigurationProperty> monitorConfig = 
        	(Hashtable<String, ServiceConfigurationProperty>) monitor.getValue();
        

        
        prop = sco.createProperty("monitor.name", 
                ServicePropertyType.STRING , null);
        prop.setLabel("Monitor Name");
        prop.setDescription("Specifies name of the monitor.");
        prop.setValue("TestMonitor");
        // Keys come from prop.getName(), so every table entry is found by the property name given
        // to createProperty.
        monitorConfig.put(prop.getName(), prop);

        
        prop = sco.createProperty("monitor.dir", 
                ServicePropertyType.STRING , null);
        prop.setLabel("Monitor Directory");
        prop.setDescription("Specifies directory which monitor should look for changes in.");
        // The default directory is empty, and doInit passes this text unchanged to
        // DirectoryMonitor.
        prop.setValue("");
        monitorConfig.put(prop.getName(), prop);
        
        
        prop = sco.createProperty("monitor.interval", 
                ServicePropertyType.NUMERIC, null);
        prop.setLabel("Monitor Period");
        prop.setDescription("Specifies the period of time between taking a snapshots for changes analysis.");
        // 1000 milliseconds, which doInit turns into a one second fixed delay between runs.
        prop.setValue(1000);
        monitorConfig.put(prop.getName(), prop);
        
        
        prop = sco.createProperty("monitor.send.snapshots", 
                ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Send Snapshot");
        prop.setDescription("Specifies whether monitor need to send snaphots.");
        // Snapshots are off by default, so doInit does not read the event id below unless this is
        // changed.
        prop.setValue(false);
        monitorConfig.put(prop.getName(), prop);
        
        
        prop = sco.createProperty("monitor.send.snapshots.eventid", 
                ServicePropertyType.STRING, null);
        prop.setLabel("Snaphot EventId");
        prop.setDescription("Specifies event id for publishing directory snapshot information.");
        // Same id as the "event.snapshot" prototype that the static block registers for DataEvent.
        prop.setValue("event.snapshot");
        monitorConfig.put(prop.getName(), prop);
        
        prop = sco.createProperty("recursive.scan", 
                ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Recursive Scan");
        prop.setDescription("Specifies wheather subdirectories need to be included into the scan.");
        prop.setValue(false); 
        monitorConfig.put(prop.getName(), prop);
        
        prop = sco.createProperty("sort.strategy", 
                ServicePropertyType.ENUMERATION, null);
        prop.setLabel("Sort Strategy");
        prop.setDescription("Specifies the sort strategy for files in the snapshot.");
        // The range offers two sort choices. The stored value uses name(), which is the form that
        // FileSortStrategy.valueOf in doInit parses.
        prop.setRange(FileSortStrategy.SERVER_DEFAULT + "," +
                FileSortStrategy.MODIFICATION_TIME);
        prop.setValue(FileSortStrategy.SERVER_DEFAULT.name()); 
        
        monitorConfig.put(prop.getName(), prop);
        
        prop = sco.createProperty("existing.as.created", 
                ServicePropertyType.BOOLEAN, null);
        prop.setLabel("Existing Files Publish");
        prop.setDescription(
                "Specifies wheather files existing in the directory at the moment of service start need to be published with CREATED state.");
        // New configurations default to true, while doInit falls back to false when an older
        // configuration lacks this key.
        prop.setValue(true);
        monitorConfig.put(prop.getName(), prop); 
        
        // These are the three event ids whose prototypes the static block registers.
        sco.addActionableEvent("event.file.StateChange");
        sco.addActionableEvent("event.file.Content");
        sco.addActionableEvent("event.snapshot");
        
        return sco;
    }
    
}
