/*
 * Stand-in for the engine's client API: the base class that adapters and operators extend. It
 * keeps the operator's name, input schemas and capture schemas in plain fields.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;

public abstract class Operator {
	public enum LogLevel {OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL}

	protected String name;
	protected List<Schema> inputSchemas = new ArrayList<Schema>();
	protected Map<String, Schema> captureSchemas = new HashMap<String, Schema>();

	public String getName() {
		return name;
	}

	public String getLocation() {
		return "operator " + name;
	}

	public int getInputPortCount() {
		return inputSchemas.size();
	}

	public Schema getInputSchema(int port) {
		return inputSchemas.get(port);
	}

	/**
	 * The schema of the named capture group; the depth is not used here.
	 */
	public Schema getSchemaForCapture(String captureName, int depth) {
		return captureSchemas.get(captureName);
	}

	/**
	 * Sets the level on the logging backend, which must be logback.
	 */
	public static void setLogLevel(org.slf4j.Logger logger, LogLevel level) throws StreamBaseException {
		if (!(logger instanceof ch.qos.logback.classic.Logger)) {
			throw new StreamBaseException("Cannot set the level of a " + logger.getClass().getName());
		}
		((ch.qos.logback.classic.Logger) logger).setLevel(Level.toLevel(level.name()));
	}

	/**
	 * A typecheck failure tied to one of this operator's properties.
	 */
	public class PropertyTypecheckException extends TypecheckException {
		private static final long serialVersionUID = 1L;

		public PropertyTypecheckException(String property, String message) {
			super(getLocation() + " property " + property, message);
		}
	}
}
