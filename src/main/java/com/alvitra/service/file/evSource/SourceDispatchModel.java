/*
 * Enumerates three dispatch models: FILE_POLL, RAISED_EVENT and FILE_STREAM.
 */
package com.alvitra.service.file.evSource;

public enum SourceDispatchModel {
	FILE_POLL, RAISED_EVENT, FILE_STREAM
}
