package com.alvitra.lib.file;

/** A record type without a semantic type: its record is the list of its fields' trimmed texts. */
public class UntypedRecordTypeDefinition extends AbstractRecordTypeDefinition {

	@Override
	public String getTypeName() {
		return typeKey;
	}
}
