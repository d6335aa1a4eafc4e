/*
 * Stand-in for the engine's client API: client settings, read on every use.
 */
package com.melnodor.sb.client;

public class ClientProperties {
	private ClientProperties() {}

	public static class Logging {
		/** When set, adapter loggers ignore the engine's log level. */
		public static boolean DECOUPLE_SYSTEM_LOGGER = false;
		/** The engine's log level: -2 error, -1 warn, 0 info, 1 and 2 debug, 3 trace. */
		public static int LOG_LEVEL = 0;
	}
}
