/*
 * Stand-in for the engine's client API: the checked base exception of the engine.
 */
package com.melnodor.sb;

public class StreamBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public StreamBaseException(String message) {
		super(message);
	}

	public StreamBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
