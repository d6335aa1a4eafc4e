/*
 * Stand-in for the engine's client API: a data type with its tuple schema or list element type.
 */
package com.melnodor.sb;

import java.util.Objects;

public class CompleteDataType {
	private final DataType dataType;
	private final Schema schema;
	private final CompleteDataType elementType;

	private CompleteDataType(DataType dataType, Schema schema, CompleteDataType elementType) {
		this.dataType = dataType;
		this.schema = schema;
		this.elementType = elementType;
	}

	public static CompleteDataType forBoolean() { return new CompleteDataType(DataType.BOOL, null, null); }
	public static CompleteDataType forInt() { return new CompleteDataType(DataType.INT, null, null); }
	public static CompleteDataType forLong() { return new CompleteDataType(DataType.LONG, null, null); }
	public static CompleteDataType forDouble() { return new CompleteDataType(DataType.DOUBLE, null, null); }
	public static CompleteDataType forString() { return new CompleteDataType(DataType.STRING, null, null); }
	public static CompleteDataType forTimestamp() { return new CompleteDataType(DataType.TIMESTAMP, null, null); }
	public static CompleteDataType forBlob() { return new CompleteDataType(DataType.BLOB, null, null); }
	public static CompleteDataType forTuple(Schema schema) { return new CompleteDataType(DataType.TUPLE, schema, null); }
	public static CompleteDataType forList(CompleteDataType elementType) { return new CompleteDataType(DataType.LIST, null, elementType); }

	public DataType getDataType() {
		return dataType;
	}

	public Schema getSchema() {
		return schema;
	}

	public CompleteDataType getElementType() {
		return elementType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CompleteDataType) || o.getClass() != getClass()) {
			return false;
		}
		CompleteDataType c = (CompleteDataType) o;
		return dataType == c.dataType && Objects.equals(schema, c.schema) && Objects.equals(elementType, c.elementType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataType, schema, elementType);
	}

	@Override
	public String toString() {
		return elementType != null ? dataType.getName() + "(" + elementType + ")" : dataType.getName();
	}

	/**
	 * A capture field: its schema is named here and supplied by the operator.
	 */
	public static class CaptureType extends CompleteDataType {
		private final String captureName;

		public CaptureType(String captureName) {
			super(DataType.CAPTURE, null, null);
			this.captureName = captureName;
		}

		public String getCaptureName() {
			return captureName;
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o) && captureName.equals(((CaptureType) o).captureName);
		}
	}
}
