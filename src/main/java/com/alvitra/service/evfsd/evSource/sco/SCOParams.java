package com.alvitra.service.evfsd.evSource.sco;

/**
 * Configuration parameter and properties names for SCO Event Source
 */
public interface SCOParams {
    /**
     * MONITORS and MONITOR are the only keys here without a dotted prefix.
     */
    String MONITORS = "monitors";
    String MONITOR = "monitor";

    /**
     * Name of the monitor
     */
    String MONITOR_NAME = "monitor.name";
    /**
     * Directory watched by the monitor
     */
    String MONITOR_DIRECTORY = "monitor.dir";
    /**
     * The constant name differs from its key: this reads the property "monitor.interval".
     */
    String MONITOR_PERIOD = "monitor.interval";
    String RECURSIVE_SCAN = "recursive.scan";
    /**
     * Which attribute to sort by and in which direction
     */
    String SORT_STRATEGY = "sort.strategy";
    /**
     * if true files which already exist in the directory when monitor starts will be be reported as created
     */
    String EXISTING_AS_CREATED = "existing.as.created";

    /**
     * The flag indicating we are sending snapshot (and not changes since last interval)
     */
    String MONITOR_SEND_SNAPSHOTS = "monitor.send.snapshots";
    /**
     * Which event Id to be used in received event to flag a file-system event as snapshot.
     */
    String MONITOR_SEND_SNAPSHOTS_EVENT_ID= "monitor.send.snapshots.eventid";
    /// temporary directory to store the Tx log
    String TEMPORARY_DIRECTORY = "txlog.dir";
    /**
     * The constant name differs from its key: this reads the property "worker.threads".
     */
    String THREAD_NUMBER = "worker.threads";
}
