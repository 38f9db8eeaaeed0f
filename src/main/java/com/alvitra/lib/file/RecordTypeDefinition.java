package com.alvitra.lib.file;

/**
 * A record type read into a new instance of its semantic type, each field's trimmed text set at
 * the field's paths, and raised under eventId (event.file.record when none is given).
 */
public class RecordTypeDefinition extends AbstractRecordTypeDefinition {

	static final String DEFAULT_EVENT_ID = "event.file.record";

	String semanticType;
	String eventId;

	@Override
	public String getTypeName() {
		return semanticType;
	}

	public String getEventId() {
		return eventId == null || eventId.isEmpty() ? DEFAULT_EVENT_ID : eventId;
	}
}
