/*
 * Declares constant strings used as configuration property keys: the dispatch model, the polling
 * file name and interval, an XPath-to-event-id map, switches for raising open, close and abort
 * stream events, the event ids for stream-state and file-action events, and XML encoding and
 * escaping.
 */
package com.alvitra.service.xml.evSource.sco;

public interface SCOProperties {

    public static final String SOURCE_DISPATCH_MODEL = "source.dispatch.model";
	public static final String POLLING_FILE_NAME = "polling.file.name";
	public static final String POLLING_INTERVAL = "polling.interval";
	public static final String XPATH_EVENTID_MAP = "xpath.eventid.map";
	public static final String RAISE_OPEN_STREAM_EVENT  = "raise.open.stream.event";
	public static final String RAISE_CLOSE_STREAM_EVENT = "raise.close.stream.event";
	public static final String RAISE_ABORT_STREAM_EVENT = "raise.abort.stream.event";
	public static final String STREAM_STATE_EVENTID = "stream.state.eventid";
	public static final String FILE_ACTION_EVENTID = "file.action.eventid";
    public static final String XML_ENCODING = "xml.encoding";
    public static final String XML_ESCAPING = "xml.escaping";

}
