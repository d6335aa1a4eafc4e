/*
 * Stand-in for the engine's client API: the values of one schema, held by field index. setField
 * takes raw strings too and parses them to the field's type.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Util;

import java.util.List;

public class Tuple {
	private final Schema schema;
	private final Object[] values;

	Tuple(Schema schema) {
		this.schema = schema;
		this.values = new Object[schema.getFields().size()];
	}

	public Schema getSchema() {
		return schema;
	}

	public boolean isNull(Schema.Field field) {
		return values[field.getIndex()] == null;
	}

	public boolean isNull(String fieldName) throws TupleException {
		return isNull(schema.getField(fieldName));
	}

	public boolean isNull(int index) throws TupleException {
		return isNull(schema.getField(index));
	}

	public void setNull(Schema.Field field) {
		values[field.getIndex()] = null;
	}

	public Object getField(Schema.Field field) {
		return values[field.getIndex()];
	}

	public void setField(String fieldName, Object value) throws TupleException {
		setField(schema.getField(fieldName), value);
	}

	public void setField(Schema.Field field, Object value) throws TupleException {
		final DataType type = field.getDataType();
		if (value instanceof String && type != DataType.STRING) {
			value = parse(type, (String) value);
		}
		if (value != null && !javaClass(type).isInstance(value)) {
			throw new TupleException(String.format("Field '%s' of type %s cannot hold a %s",
					field.getName(), type.getName(), value.getClass().getName()));
		}
		values[field.getIndex()] = value;
	}

	private static Object parse(DataType type, String s) throws TupleException {
		try {
			switch (type) {
			case BOOL:
				if (Util.isTrueString(s) || Util.isFalseString(s)) {
					return Util.isTrueString(s);
				}
				break;
			case INT:
				return Integer.parseInt(s.trim());
			case LONG:
				return Long.parseLong(s.trim());
			case DOUBLE:
				return Double.parseDouble(s.trim());
			case BLOB:
				return ByteArrayView.makeView(s.getBytes());
			default:
				break;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new TupleException(String.format("Cannot convert \"%s\" to %s", s, type.getName()));
	}

	private static Class<?> javaClass(DataType type) {
		switch (type) {
		case BOOL: return Boolean.class;
		case INT: return Integer.class;
		case LONG: return Long.class;
		case DOUBLE: return Double.class;
		case STRING: return String.class;
		case TIMESTAMP: return Timestamp.class;
		case BLOB: return ByteArrayView.class;
		case LIST: return List.class;
		default: return Tuple.class;
		}
	}

	private Object get(Schema.Field field) throws NullValueException {
		final Object value = values[field.getIndex()];
		if (value == null) {
			throw new NullValueException("Field '" + field.getName() + "' is null");
		}
		return value;
	}

	public String getString(int index) throws TupleException {
		return (String) get(schema.getField(index));
	}

	public boolean getBoolean(int index) throws TupleException {
		return (Boolean) get(schema.getField(index));
	}

	public int getInt(int index) throws TupleException {
		return (Integer) get(schema.getField(index));
	}

	public long getLong(int index) throws TupleException {
		return (Long) get(schema.getField(index));
	}

	public double getDouble(int index) throws TupleException {
		return (Double) get(schema.getField(index));
	}

	public double getDouble(String fieldName) throws TupleException {
		return (Double) get(schema.getField(fieldName));
	}

	public Timestamp getTimestamp(int index) throws TupleException {
		return (Timestamp) get(schema.getField(index));
	}

	public Tuple getTuple(int index) throws TupleException {
		return getTuple(schema.getField(index));
	}

	public Tuple getTuple(Schema.Field field) throws TupleException {
		return (Tuple) get(field);
	}

	public Tuple getCapture(Schema.Field field) throws TupleException {
		return (Tuple) get(field);
	}

	public <T> List<T> getList(int index) throws TupleException {
		return getList(schema.getField(index));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(Schema.Field field) throws TupleException {
		return (List<T>) get(field);
	}

	/**
	 * Returns the named tuple field, first setting it to a new empty tuple when it is null.
	 */
	public Tuple getAllocatedTuple(String fieldName) throws TupleException {
		final Schema.Field field = schema.getField(fieldName);
		if (isNull(field)) {
			setField(field, field.getSchema().createTuple());
		}
		return getTuple(field);
	}

	public void setString(int index, String value) throws TupleException {
		setField(schema.getField(index), value);
	}

	public void setString(String fieldName, String value) throws TupleException {
		setField(fieldName, value);
	}

	public void setString(Schema.Field field, String value) throws TupleException {
		setField(field, value);
	}

	public void setList(String fieldName, List<?> value) throws TupleException {
		setField(fieldName, value);
	}

	public void setList(Schema.Field field, List<?> value) throws TupleException {
		setField(field, value);
	}

	public void setTuple(String fieldName, Tuple value) throws TupleException {
		setField(fieldName, value);
	}

	public void setTuple(Schema.Field field, Tuple value) throws TupleException {
		setField(field, value);
	}

	public void setCapture(Schema.Field field, Tuple value) throws TupleException {
		setField(field, value);
	}

	public void setBlobBuffer(Schema.Field field, ByteArrayView value) throws TupleException {
		setField(field, value);
	}

	/**
	 * Copies the value of this tuple's field into the given field of another tuple.
	 */
	public void copyField(Schema.Field from, Tuple dest, Schema.Field to) throws TupleException {
		dest.setField(to, getField(from));
	}

	/**
	 * Renders the values in field order, each after its field name when withNames is set.
	 */
	public String toString(boolean withNames) {
		final StringBuilder sb = new StringBuilder("(");
		for (Schema.Field f : schema.getFields()) {
			if (f.getIndex() > 0) {
				sb.append(',');
			}
			if (withNames) {
				sb.append(f.getName()).append('=');
			}
			sb.append(render(values[f.getIndex()], withNames));
		}
		return sb.append(')').toString();
	}

	private static String render(Object value, boolean withNames) {
		if (value instanceof Tuple) {
			return ((Tuple) value).toString(withNames);
		}
		if (value instanceof List) {
			final StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(render(item, withNames));
			}
			return sb.append(']').toString();
		}
		return String.valueOf(value);
	}
}
