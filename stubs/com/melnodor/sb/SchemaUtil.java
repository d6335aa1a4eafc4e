/*
 * Stand-in for the engine's client API: schema helpers.
 */
package com.melnodor.sb;

public class SchemaUtil {
	private SchemaUtil() {}

	/**
	 * Visits every field of a schema and of its nested tuples, each with its dotted path.
	 */
	public static abstract class SchemaTraversal<E extends Exception> {
		public abstract void visitField(Schema.Field field, String fieldPath) throws E;

		public void run(Schema schema, String prefix) throws E {
			for (Schema.Field field : schema.getFields()) {
				final String path = prefix + field.getName();
				visitField(field, path);
				if (field.getDataType() == DataType.TUPLE) {
					run(field.getSchema(), path + ".");
				}
			}
		}
	}
}
