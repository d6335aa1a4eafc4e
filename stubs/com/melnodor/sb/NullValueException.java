/*
 * Stand-in for the engine's client API: raised when a typed getter reads a null field.
 */
package com.melnodor.sb;

public class NullValueException extends TupleException {
	private static final long serialVersionUID = 1L;

	public NullValueException(String message) {
		super(message);
	}
}
