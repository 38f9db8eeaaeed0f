/*
 * Builds a FileDescriptor: the builder and its nested type and field builders all write into one
 * shared descriptor, and a record type or field joins it only when its add() runs, in call order;
 * key settings may come before or after the types.
 */
package com.alvitra.lib.file;

/**
 * Builds a file descriptor fluently: each recordTypeDefinition() and recordField() is closed by
 * its add(), which returns to the enclosing builder.
 */
public class FileDescriptorBuilder {

	/**
	 * build() returns this same object, not a copy, so building on after build() still changes the
	 * descriptor it returned.
	 */
	private final FileDescriptor descriptor = new FileDescriptor();

	private FileDescriptorBuilder() {
	}

	/** A positional descriptor whose lines are told apart by a key field. */
	public static FileDescriptorBuilder positionalMultiRecord() {
		return new FileDescriptorBuilder();
	}

	public FileDescriptorBuilder setKeyFieldStart(int start) {
		descriptor.keyFieldStart = start;
		return this;
	}

	public FileDescriptorBuilder setKeyFieldEnd(int end) {
		descriptor.keyFieldEnd = end;
		return this;
	}

	public FileDescriptorBuilder setRecordGroupKey(String key) {
		descriptor.recordGroupKey = key;
		return this;
	}

	public RecordTypeBuilder recordTypeDefinition() {
		return new RecordTypeBuilder();
	}

	public FileDescriptor build() {
		return descriptor;
	}

	public class RecordTypeBuilder {

		private final RecordTypeDefinition definition = new RecordTypeDefinition();

		public RecordTypeBuilder setTypeKey(String typeKey) {
			definition.typeKey = typeKey;
			return this;
		}

		public RecordTypeBuilder setSemanticType(String semanticType) {
			definition.semanticType = semanticType;
			return this;
		}

		public RecordFieldBuilder recordField() {
			return new RecordFieldBuilder(this);
		}

		/**
		 * A type whose add() is never called is left out; calling it twice lists the same
		 * definition twice.
		 */
		public FileDescriptorBuilder add() {
			descriptor.records.add(definition);
			return FileDescriptorBuilder.this;
		}
	}

	public class RecordFieldBuilder {

		private final RecordTypeBuilder type;
		private final RecordField field = new RecordField();

		private RecordFieldBuilder(RecordTypeBuilder type) {
			this.type = type;
		}

		public RecordFieldBuilder setStart(int start) {
			field.start = start;
			return this;
		}

		public RecordFieldBuilder setEnd(int end) {
			field.end = end;
			return this;
		}

		public RecordFieldBuilder addSpath(String spath) {
			field.spaths.add(spath);
			return this;
		}

		public RecordTypeBuilder add() {
			// The field goes into the definition object itself, so fields keep their add() order
			// and still appear when added after the type's add().
			type.definition.fields.add(field);
			return type;
		}
	}
}
