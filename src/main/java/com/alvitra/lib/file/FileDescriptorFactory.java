package com.alvitra.lib.file;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.service.ServiceLogger;

/**
 * Makes the readers of the files one descriptor describes. init resolves each typed record's
 * semantic type to its class.
 */
public class FileDescriptorFactory {

	FileDescriptor descriptor;
	/** Record class per type key of the typed record types. */
	final Map<String, Class<?>> recordClasses = new HashMap<>();
	ServiceLogger logger;
	private final SdrManager sdrManager = new SdrManager();

	public void init(FileDescriptor descriptor, ClassLoader classLoader, RuntimeContext context) throws Exception {
		this.descriptor = descriptor;
		for (FileDescriptorRecord record : descriptor.getRecords()) {
			if (record instanceof RecordTypeDefinition) {
				String className = context.getSemanticTypeCache().lookupSemanticType(record.getTypeName()).getClassName();
				recordClasses.put(((RecordTypeDefinition) record).getTypeKey(), ClassUtils.loadClass(className, classLoader));
			}
		}
	}

	public void setLogger(ServiceLogger logger) {
		this.logger = logger;
	}

	/**
	 * Lines of the stream in the given encoding (null: the platform's). A whole file ends at the
	 * stream's end; otherwise the stream is tailed and an unterminated last line waits for its end.
	 */
	public FileLinesReader createFileLinesReader(InputStream inputStream, String encoding, boolean wholeFile) {
		return new FileLinesReader(inputStream, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding), wholeFile);
	}

	public FileRecordsReader createFileRecordsReader() {
		return new FileRecordsReader(this);
	}

	public SdrManager getSdrManager() {
		return sdrManager;
	}

	/** Decides whether reading goes on after a line could not be made a record. */
	public interface FileDescriptorProcessorExceptionStrategy {

		StrategyAction onException(FileDescriptorProcessingException exception);

		enum StrategyAction {
			CONTINUTE,
			/** The read ends, throwing the exception. */
			ABORT
		}
	}

	/** A line that was skipped (no record type for its key) or rejected (not readable as its record type). */
	public static class FileDescriptorProcessingException extends Exception {

		private static final long serialVersionUID = 1L;

		public enum RecordAction {
			REJECTED, SKIPPED
		}

		private final RecordAction action;
		private final long lineNumber;
		private final String line;

		FileDescriptorProcessingException(RecordAction action, String message, long lineNumber, String line, Throwable cause) {
			super(message, cause);
			this.action = action;
			this.lineNumber = lineNumber;
			this.line = line;
		}

		public RecordAction getAction() {
			return action;
		}

		public String getMessageForLog() {
			return "Line " + lineNumber + " " + action + ": " + getMessage() + " [" + line + "]";
		}
	}

	/** Receives the records read and the starts and ends of record groups. */
	public interface RecordListener {

		void onRecord(Object record, AbstractRecordTypeDefinition definition);

		/** type is START or END; record is the group's first record, key the group key. */
		void onGroupRecord(Object record, String type, String key);
	}
}
