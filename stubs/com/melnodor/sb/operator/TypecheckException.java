/*
 * Stand-in for the engine's client API: raised when an operator's schemas or properties do not
 * check.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {
	private static final long serialVersionUID = 1L;

	public TypecheckException(String message) {
		super(message);
	}

	/**
	 * The message is prefixed with the location of the operator that failed.
	 */
	public TypecheckException(String location, String message) {
		super(location + ": " + message);
	}
}
