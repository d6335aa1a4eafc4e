/*
 * Stand-in for the engine's client API: describes one property of an operator.
 */
package com.melnodor.sb.operator.parameter;

public class SBPropertyDescriptor {
	private final String name;

	public SBPropertyDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
