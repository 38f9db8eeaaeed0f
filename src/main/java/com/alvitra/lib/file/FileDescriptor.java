package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Describes a flat file in which every line is one record. With a non-empty delimiter a line is
 * split into columns and positions count columns; without one positions count characters.
 * Positions are 0-based and inclusive. The key field [keyFieldStart..keyFieldEnd] chooses the
 * record type whose typeKey equals its trimmed text; a line whose key equals recordGroupKey starts
 * a record group. recordGroupAnnotations maps a name to a path read from a group's first record.
 */
public class FileDescriptor {

	/** Repository folder of the file descriptor objects. */
	public static final String FILE_DESCRIPTOR_OBJECTS_NAMESPACE = "FileDescriptors";

	String delimiter;
	int keyFieldStart;
	int keyFieldEnd;
	String recordGroupKey;
	List<FileDescriptorRecord> records = new ArrayList<>();
	Map<String, String> recordGroupAnnotations;

	public String getDelimiter() {
		return delimiter;
	}

	public List<FileDescriptorRecord> getRecords() {
		return records;
	}

	public Map<String, String> getRecordGroupAnnotations() {
		return recordGroupAnnotations;
	}
}
