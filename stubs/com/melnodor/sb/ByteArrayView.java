/*
 * Stand-in for the engine's client API: the bytes of a blob field.
 */
package com.melnodor.sb;

public class ByteArrayView {
	private final byte[] bytes;

	private ByteArrayView(byte[] bytes) {
		this.bytes = bytes;
	}

	public static ByteArrayView makeView(byte[] bytes) {
		return new ByteArrayView(bytes);
	}

	/**
	 * The bytes decoded with the platform default charset.
	 */
	public String asString() {
		return new String(bytes);
	}

	@Override
	public String toString() {
		return asString();
	}
}
