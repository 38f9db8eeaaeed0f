package com.alvitra.service.xml.evSink.sco;

/**
 * Keys under which the service configuration stores its settings. The values are the names looked
 * up at runtime, so changing one changes which setting is read.
 */
public interface SCOProperties {
    /**
     * Format of file which is used to identify start or end of the file.
     * Also, if timestamping at file name. This format is used for timestamp too.
     */
    public static final String OUTPUT_FILE_NAME = "file.name";
    /**
     * Format of timestamp to be set at XMLEvent
     */
    public static final String TIMESTAMP_FORMAT = "timestamp.format";
    /**
     * XML document root element used at main file (document)
     */
    public static final String MAIN_ROOT_ELEMENT_NAME = "xml.root";

    /**
     * Provides custom document header. If specified, MAIN_ROOT_ELEMENT_NAME ddoes not need to be set
     */
    public static final String CUSTOM_MAIN_ROOT_ELEMENT_NAME = "xml.custom.header";
    /**
     * XML document root element used as container for all incoming events
     */
    public static final String ROOT_ELEMENT_NAME = "xml.fragment.name";
    /**
     * Indicates whether incoming events should be serialized as XML or as Dev Studio entities (classes)
     */
    public static final String INCOMING_DATA_TYPE = "xml.processing.strategy";
    
    /**
     * Boolean switches, one for each stream state: OPEN, CLOSE and ABORT. Each decides whether
     * that state event is sent while a file is parsed.
     */
    public static final String RAISE_OPEN_STREAM_EVENT = "raise.open.stream.event";

    public static final String RAISE_CLOSE_STREAM_EVENT = "raise.close.stream.event";

    public static final String RAISE_ABORT_STREAM_EVENT = "raise.abort.stream.event";
    
    public static final String STREAM_STATE_EVENTID = "stream.state.eventId";
    
    public static final String FILE_ACTION_EVENTID = "file.action.eventId";
}
