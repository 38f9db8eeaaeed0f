/*
 * Holds the property key names a file source reads from its service configuration: dispatch model
 * and polling, file descriptor, stream-event switches and event IDs, encoding, record limit, audit
 * target, start position and the no-content alert timeout. The constants hold only key strings;
 * the values themselves live in each configuration. RECORD_GROUP_EVENTID's key carries a file.
 * prefix that its constant name lacks.
 */
package com.alvitra.service.file.evSource.sco;

public interface SCOProperties {
    public static final String SOURCE_DISPATCH_MODEL = "source.dispatch.model";
    public static final String POLLING_FILE_NAME = "polling.file.name";
	public static final String POLLING_INTERVAL	= "polling.interval";
	public static final String FILE_DESCRIPTOR	= "file.descriptor";
	public static final String RAISE_OPEN_STREAM_EVENT	= "raise.open.stream.event";
	public static final String RAISE_CLOSE_STREAM_EVENT	= "raise.close.stream.event";
	public static final String RAISE_ABORT_STREAM_EVENT	= "raise.abort.stream.event";
	public static final String STREAM_STATE_EVENTID	= "stream.state.eventid";
	public static final String FILE_ACTION_EVENTID	= "file.action.eventid";
	public static final String RECORD_GROUP_EVENTID	= "file.record.group.eventid";
	public static final String ENCODING	= "encoding";
	public static final String RECORD_LIMIT	= "record.limit";
	public static final String AUDIT_ENABLED    = "audit.enabled";
    public static final String AUDIT_DATASPACE    = "audit.dataspace";
    public static final String AUDIT_COLLECTION    = "audit.collection";
    public static final String START_FILE_POSITION = "start.file.position";
    public static final String NO_CONTENT_ALERT_TIMEOUT = "no.content.alert.timeout";
}
