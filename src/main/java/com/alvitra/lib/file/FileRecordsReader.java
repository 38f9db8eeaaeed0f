package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException.RecordAction;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy.StrategyAction;
import com.alvitra.lib.file.FileDescriptorFactory.RecordListener;
import com.alvitra.lib.reflection.ReflectionProvider;

/**
 * Turns lines into records as the descriptor says and hands them to the record listener. The
 * counters count the records, skipped and rejected lines of the last read call; the record limit
 * (0: none) counts all records this reader has given out.
 */
public class FileRecordsReader {

	private final FileDescriptorFactory factory;
	private final FileDescriptor descriptor;
	private final Pattern delimiter;
	private long recordLimit;
	private long totalRecords;
	private FileDescriptorProcessorExceptionStrategy exceptionStrategy;
	private RecordListener recordListener;
	private int recordCounter;
	private int skippedCounter;
	private int rejectedCounter;
	private Object groupRecord;
	private String groupKey;

	FileRecordsReader(FileDescriptorFactory factory) {
		this.factory = factory;
		this.descriptor = factory.descriptor;
		String d = descriptor.getDelimiter();
		this.delimiter = d == null || d.isEmpty() ? null : Pattern.compile(Pattern.quote(d));
	}

	public void setRecordLimit(long recordLimit) {
		this.recordLimit = recordLimit;
	}

	public void setExceptionStrategy(FileDescriptorProcessorExceptionStrategy exceptionStrategy) {
		this.exceptionStrategy = exceptionStrategy;
	}

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	/** Reads the file to its end, then closes the open record group. */
	public void readSingleFile(FileLinesReader reader) throws Exception {
		readLines(reader);
		finish();
	}

	/**
	 * Reads the lines available now. The tailer has already placed the stream at the head or the
	 * tail; unless continuous, the open record group is closed at the end.
	 */
	public void readStreamedFile(FileLinesReader reader, boolean fromHead, boolean continuous) throws Exception {
		readLines(reader);
		if (!continuous) {
			finish();
		}
	}

	public int getRecordCounter() {
		return recordCounter;
	}

	public int getSkippedCounter() {
		return skippedCounter;
	}

	public int getRejectedCounter() {
		return rejectedCounter;
	}

	/** Closes the open record group. */
	public void finish() {
		if (groupRecord != null && recordListener != null) {
			recordListener.onGroupRecord(groupRecord, "END", groupKey);
		}
		groupRecord = null;
	}

	private void readLines(FileLinesReader reader) throws Exception {
		recordCounter = 0;
		skippedCounter = 0;
		rejectedCounter = 0;
		String line;
		while ((recordLimit <= 0 || totalRecords < recordLimit) && (line = reader.readLine()) != null) {
			try {
				readRecord(line, reader.getLineNumber());
			} catch (FileDescriptorProcessingException e) {
				if (e.getAction() == RecordAction.REJECTED) {
					rejectedCounter++;
				} else {
					skippedCounter++;
				}
				if (exceptionStrategy == null) {
					if (factory.logger != null) {
						factory.logger.logDebug(e.getMessageForLog());
					}
				} else if (exceptionStrategy.onException(e) != StrategyAction.CONTINUTE) {
					throw e;
				}
			}
		}
	}

	private void readRecord(String line, long lineNumber) throws FileDescriptorProcessingException {
		String key = text(line, descriptor.keyFieldStart, descriptor.keyFieldEnd, true);
		if (key == null) {
			throw new FileDescriptorProcessingException(RecordAction.REJECTED, "line too short for the key field", lineNumber, line, null);
		}
		AbstractRecordTypeDefinition definition = null;
		for (FileDescriptorRecord record : descriptor.getRecords()) {
			if (key.equals(((AbstractRecordTypeDefinition) record).getTypeKey())) {
				definition = (AbstractRecordTypeDefinition) record;
				break;
			}
		}
		if (definition == null) {
			throw new FileDescriptorProcessingException(RecordAction.SKIPPED, "no record type for key '" + key + "'", lineNumber, line, null);
		}
		Object record;
		try {
			record = makeRecord(definition, line);
		} catch (Exception e) {
			throw new FileDescriptorProcessingException(RecordAction.REJECTED, "not a " + definition.getTypeName() + " record: " + e, lineNumber, line, e);
		}
		if (key.equals(descriptor.recordGroupKey)) {
			finish();
			groupRecord = record;
			groupKey = key;
			if (recordListener != null) {
				recordListener.onGroupRecord(record, "START", key);
			}
		}
		recordCounter++;
		totalRecords++;
		if (recordListener != null) {
			recordListener.onRecord(record, definition);
		}
	}

	private Object makeRecord(AbstractRecordTypeDefinition definition, String line) throws ReflectiveOperationException {
		if (definition instanceof RecordTypeDefinition) {
			Object record = ReflectionProvider.getInstance().newInstance(factory.recordClasses.get(definition.getTypeKey()));
			for (RecordField field : definition.fields) {
				String value = text(line, field.start, field.end, false);
				for (String spath : field.spaths) {
					factory.getSdrManager().setValueAtPath(spath, record, value);
				}
			}
			return record;
		}
		List<String> values = new ArrayList<>();
		for (RecordField field : definition.fields) {
			values.add(text(line, field.start, field.end, false));
		}
		return values;
	}

	/**
	 * The trimmed text at [start..end], in characters or, delimited, in columns (joined by the
	 * delimiter). A part beyond the line is cut off; null if required and the line ends before end.
	 */
	private String text(String line, int start, int end, boolean required) {
		if (delimiter == null) {
			if (required && line.length() <= end) {
				return null;
			}
			return start >= line.length() ? "" : line.substring(start, Math.min(end + 1, line.length())).trim();
		}
		String[] columns = delimiter.split(line, -1);
		if (required && columns.length <= end) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = start; i <= end && i < columns.length; i++) {
			text.append(i > start ? descriptor.getDelimiter() : "").append(columns[i]);
		}
		return text.toString().trim();
	}
}
