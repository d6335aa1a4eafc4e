/*
 * Stand-in for the engine's client API: small string and file helpers.
 */
package com.melnodor.sb.util;

import java.io.File;
import java.io.IOException;

public class Util {
	private Util() {}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The canonical path, or the absolute path when it cannot be resolved.
	 */
	public static String getCanonicalPath(String filename) {
		try {
			return new File(filename).getCanonicalPath();
		} catch (IOException e) {
			return new File(filename).getAbsolutePath();
		}
	}

	public static String join(String delim, Object[] items) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			sb.append(i > 0 ? delim : "").append(items[i]);
		}
		return sb.toString();
	}

	public static boolean isTrueString(String s) {
		return "true".equalsIgnoreCase(s.trim());
	}

	public static boolean isFalseString(String s) {
		return "false".equalsIgnoreCase(s.trim());
	}
}
