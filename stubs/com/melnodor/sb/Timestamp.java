/*
 * Stand-in for the engine's client API: a point in time with millisecond precision.
 */
package com.melnodor.sb;

import java.util.Date;

public class Timestamp {
	private final long msecs;

	public Timestamp(Date date) {
		this.msecs = date.getTime();
	}

	public Date toDate() {
		return new Date(msecs);
	}

	public long toMsecs() {
		return msecs;
	}

	@Override
	public String toString() {
		return toDate().toString();
	}
}
