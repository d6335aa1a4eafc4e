/*
 * Stand-in for the engine's client API: an ordered list of named, typed fields. Each schema holds
 * its own copies of the fields it is given, and each copy knows its index in this schema.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Schema {
	private final String name;
	private final List<Field> fields = new ArrayList<Field>();

	public Schema(String name, Field... fields) {
		this(name, Arrays.asList(fields));
	}

	public Schema(String name, List<Field> fields) {
		this.name = name;
		for (Field f : fields) {
			this.fields.add(new Field(f.name, f.type, this.fields.size()));
		}
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public List<Field> fields() {
		return getFields();
	}

	public Field getField(int index) throws TupleException {
		if (index < 0 || index >= fields.size()) {
			throw new TupleException("No field at index " + index + " in schema " + this);
		}
		return fields.get(index);
	}

	public Field getField(String fieldName) throws TupleException {
		final Field f = find(fieldName);
		if (f == null) {
			throw new TupleException("No field named '" + fieldName + "' in schema " + this);
		}
		return f;
	}

	public boolean hasField(String fieldName) {
		return find(fieldName) != null;
	}

	private Field find(String fieldName) {
		for (Field f : fields) {
			if (f.name.equals(fieldName)) {
				return f;
			}
		}
		return null;
	}

	public Tuple createTuple() {
		return new Tuple(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Schema && fields.equals(((Schema) o).fields);
	}

	@Override
	public int hashCode() {
		return fields.hashCode();
	}

	@Override
	public String toString() {
		return (name == null ? "" : name) + fields;
	}

	public static class Field {
		private final String name;
		private final CompleteDataType type;
		private final int index;

		public Field(String name, CompleteDataType type) {
			this(name, type, -1);
		}

		private Field(String name, CompleteDataType type, int index) {
			this.name = name;
			this.type = type;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public DataType getDataType() {
			return type.getDataType();
		}

		public CompleteDataType getCompleteDataType() {
			return type;
		}

		public Schema getSchema() {
			return type.getSchema();
		}

		public CompleteDataType getElementType() {
			return type.getElementType();
		}

		public int getIndex() {
			return index;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Field && name.equals(((Field) o).name) && type.equals(((Field) o).type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, type);
		}

		@Override
		public String toString() {
			return name + " " + type;
		}
	}
}
