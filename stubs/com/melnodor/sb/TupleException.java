/*
 * Stand-in for the engine's client API: raised for a missing field or a bad field value.
 */
package com.melnodor.sb;

public class TupleException extends StreamBaseException {
	private static final long serialVersionUID = 1L;

	public TupleException(String message) {
		super(message);
	}
}
