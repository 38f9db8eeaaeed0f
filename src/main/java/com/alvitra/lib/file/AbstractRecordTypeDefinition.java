package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.List;

/** A record type: the key that selects it and the fields read from its lines. */
public abstract class AbstractRecordTypeDefinition implements FileDescriptorRecord {

	String typeKey;
	List<RecordField> fields = new ArrayList<>();

	public String getTypeKey() {
		return typeKey;
	}
}
