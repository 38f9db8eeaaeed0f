package com.alvitra.lib.file;

/** One record type of a file descriptor. */
public interface FileDescriptorRecord {

	String getTypeName();
}
