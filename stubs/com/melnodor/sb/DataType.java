/*
 * Stand-in for the engine's client API: the field data types.
 */
package com.melnodor.sb;

public enum DataType {
	BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST, CAPTURE;

	public String getName() {
		return name().toLowerCase();
	}

	/**
	 * Maps the data type of a field to a value, such as whether an adapter supports it.
	 */
	public interface Registry<V> {
		V get(Schema.Field field);

		public static class Value<T> {
			public final T val;

			public Value(T val) {
				this.val = val;
			}
		}
	}
}
