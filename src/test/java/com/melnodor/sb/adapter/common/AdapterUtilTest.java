/*
 * Exercises the static helpers of AdapterUtil against small schemas and tuples built in place:
 * field setters, schema validation with its exact error texts, field lookup, type scans, port and
 * path checks, logger levels, file locks and free-port search. The helpers field and schema build
 * unnamed schemas. TestOperator stands in for an engine operator, and the helpers read its name
 * and input schemas back into their messages. Two tests change process-wide state, the logging
 * settings in ClientProperties and a system property, and each restores it in a finally block so
 * later tests see the defaults.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.operator.Operator.PropertyTypecheckException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AdapterUtilTest {

	/** An adapter as the engine would load it: a name and its input schemas. */
	static class TestOperator extends Operator {
		/**
		 * Writes the inherited name and inputSchemas directly. The name appears as 'operator
		 * TestOp' in typecheck messages, and the input schemas are what checkSupportedDataTypes
		 * walks, numbered from one.
		 */
		TestOperator(Schema... inputs) {
			name = "TestOp";
			inputSchemas.addAll(Arrays.asList(inputs));
		}
	}

	private static Field field(String name, CompleteDataType type) {
		return new Field(name, type);
	}

	private static Schema schema(Field... fields) {
		return new Schema(null, fields);
	}

	private static final Schema NESTED = schema(field("c", CompleteDataType.forInt()));
	/**
	 * Shared expected schema: a string a, a nested tuple n holding int c, and a list of lists of
	 * int l, so validation and type scans are checked at three depths.
	 */
	private static final Schema EXPECTED = schema(
			field("a", CompleteDataType.forString()),
			field("n", CompleteDataType.forTuple(NESTED)),
			field("l", CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forInt()))));

	@Test
	public void setStringOrBlobField() throws Exception {
		Tuple t = schema(field("s", CompleteDataType.forString()), field("b", CompleteDataType.forBlob()),
				field("i", CompleteDataType.forInt())).createTuple();
		// Writes go by name, by index or by Field. Index 1 is the blob field, which then reads
		// back as a ByteArrayView.
		AdapterUtil.setStringOrBlobField(t, "s", "text");
		AdapterUtil.setStringOrBlobField(t, 1, "bytes");
		assertEquals("text", t.getString(0));
		assertEquals("bytes", ((ByteArrayView) t.getField(t.getSchema().getField(1))).asString());

		// A null value leaves the field as it was, here still "text", and does not fail even on
		// the int field; only a non-null value for a field that is neither string nor blob throws.
		AdapterUtil.setStringOrBlobField(t, t.getSchema().getField("s"), null);
		AdapterUtil.setStringOrBlobField(t, "i", null);
		assertEquals("text", t.getString(0));
		assertThrows(RuntimeException.class, () -> AdapterUtil.setStringOrBlobField(t, "i", "1"));
	}

	@Test
	public void validateSchemaAcceptsAMatchingSchema() throws Exception {
		// The same schema as expected and actual passes without an exception, so nothing needs to
		// be asserted.
		AdapterUtil.validateSchema(new TestOperator(), EXPECTED, EXPECTED, true, 0, "Op");
	}

	@Test
	public void validateSchemaReportsEachDifferenceWithItsPath() {
		Schema actual = schema(
				field("a", CompleteDataType.forInt()),
				field("n", CompleteDataType.forTuple(schema(field("c", CompleteDataType.forLong())))),
				field("l", CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forLong()))),
				field("x", CompleteDataType.forBoolean()));
		// Every difference is gathered into one message joined by '; '. Scalar mismatches are
		// named directly, and the nested tuple by its dotted path n.c. The list of lists is
		// compared as a whole type at l, and the extra field is shown with its upper-case type
		// name. Port index 0 prints as '(1)'.
		TypecheckException e = assertThrows(TypecheckException.class,
				() -> AdapterUtil.validateSchema(new TestOperator(), EXPECTED, actual, true, 0, "Op"));
		assertEquals("operator TestOp: Error(s) in schema of Op input port (1): "
				+ "field 'a' is expected to be of type 'string', actual type found is 'int'; "
				+ "field 'n.c' is expected to be of type 'int', actual type found is 'long'; "
				+ "field 'l' is expected to be of type 'list(list(int))', actual type found is 'list(list(long))'; "
				+ "unexpected field 'x (BOOL)' found", e.getMessage());
	}

	@Test
	public void validateSchemaMissingAndOptionalFields() throws Exception {
		Schema actual = schema(field("n", CompleteDataType.forTuple(schema())));
		// With false and index 1 the message names the output port (2). Missing fields show a
		// short type name, so l appears as 'list', and the empty nested tuple reports n.c.
		TypecheckException e = assertThrows(TypecheckException.class,
				() -> AdapterUtil.validateSchema(new TestOperator(), EXPECTED, actual, false, 1, "Op"));
		assertTrue(e.getMessage().endsWith("Op output port (2): field 'a (string)' is missing; "
				+ "field 'n.c (int)' is missing; field 'l (list)' is missing"), e.getMessage());

		// Optional fields are matched by dotted path: listing n.c accepts the missing nested
		// field, while the bare name c in the next call does not, so validation fails.
		AdapterUtil.validateSchema(new TestOperator(), EXPECTED, actual, true, 0, "Op",
				new HashSet<>(Arrays.asList("a", "n.c", "l")), true, null);
		assertThrows(TypecheckException.class, () -> AdapterUtil.validateSchema(new TestOperator(), EXPECTED,
				actual, true, 0, "Op", new HashSet<>(Arrays.asList("a", "c", "l")), true, null));

		List<Field> fieldsToAdd = new ArrayList<>();
		// With a list supplied, missing fields are collected there instead of failing. The list
		// holds leaf names, so the nested field appears as c, not n.c.
		AdapterUtil.validateSchema(new TestOperator(), EXPECTED, actual, true, 0, "Op", null, true, fieldsToAdd);
		assertEquals(Arrays.asList("a", "c", "l"), fieldsToAdd.stream().map(Field::getName).toList());
	}

	@Test
	public void validateSchemaPropertyForms() throws Exception {
		Operator op = new TestOperator();
		Schema actual = schema(field("a", CompleteDataType.forString()), field("x", CompleteDataType.forInt()));
		// The property form throws PropertyTypecheckException and puts the property name in the
		// prefix; index 2 prints as input port (3).
		PropertyTypecheckException e = assertThrows(PropertyTypecheckException.class,
				() -> AdapterUtil.validateSchema(op, "schemaProp", EXPECTED, actual, true, 2, "Op"));
		assertTrue(e.getMessage().startsWith("operator TestOp property schemaProp: Error(s) in schema of Op input port (3): "
				+ "field 'n (tuple)' is missing"), e.getMessage());

		// all fields optional: only the unexpected field is left
		e = assertThrows(PropertyTypecheckException.class,
				() -> AdapterUtil.validateSchema(op, "p", EXPECTED, actual, true, 0, "Op", true, true, null));
		assertTrue(e.getMessage().endsWith("port (1): unexpected field 'x (INT)' found"), e.getMessage());
		// The last boolean decides whether unexpected fields are errors: true reported x above,
		// and false lets the same schemas pass. A set naming the missing n and l also passes.
		AdapterUtil.validateSchema(op, "p", EXPECTED, actual, true, 0, "Op", true, false, null);
		AdapterUtil.validateSchema(op, "p", EXPECTED, actual, true, 0, "Op",
				new HashSet<>(Arrays.asList("n", "l")), false, null);
	}

	@Test
	public void findFieldIgnoreCaseAndEnsureFieldExists() throws Exception {
		Schema s = schema(field("Price", CompleteDataType.forDouble()), field("price", CompleteDataType.forInt()));
		// Both Price and price match case-insensitively, and the first in schema order, index 0,
		// is returned. A null schema gives null rather than an exception.
		assertSame(s.getField(0), AdapterUtil.findFieldIgnoreCase(s, "PRICE"));
		assertNull(AdapterUtil.findFieldIgnoreCase(s, "size"));
		assertNull(AdapterUtil.findFieldIgnoreCase(null, "price"));

		assertSame(s.getField(0), AdapterUtil.ensureFieldExists(s, DataType.DOUBLE, "price"));
		// The lookup settles on Price, a double, so asking for INT fails even though the second
		// field price is an int. The trailing false only relaxes the missing case, which then
		// returns null instead of throwing.
		assertThrows(TypecheckException.class, () -> AdapterUtil.ensureFieldExists(s, DataType.INT, "price", false));
		assertThrows(TypecheckException.class, () -> AdapterUtil.ensureFieldExists(s, DataType.INT, "size"));
		assertNull(AdapterUtil.ensureFieldExists(s, DataType.INT, "size", false));
	}

	@Test
	public void hasFieldsOfType() {
		// The boolean turns on descent into nested tuples, so the timestamp inside n is found only
		// with true. EXPECTED has no long or blob even with descent, since l holds int elements.
		assertFalse(AdapterUtil.hasTimestampFields(EXPECTED, true));
		Schema s = schema(field("n", CompleteDataType.forTuple(schema(field("t", CompleteDataType.forTimestamp())))));
		assertTrue(AdapterUtil.hasTimestampFields(s, true));
		assertFalse(AdapterUtil.hasTimestampFields(s, false));
		assertTrue(AdapterUtil.hasTupleFields(s, false));
		assertTrue(AdapterUtil.hasFieldsOfType(EXPECTED, false, DataType.LIST));
		assertFalse(AdapterUtil.hasFieldsOfType(EXPECTED, true, new HashSet<>(Arrays.asList(DataType.LONG, DataType.BLOB))));
	}

	@Test
	public void checkSupportedDataTypesNamesTheNestedPath() throws Exception {
		// A registry that answers false only for INT fields, so the int c nested in EXPECTED is
		// the one offender.
		DataType.Registry<DataType.Registry.Value<Boolean>> noInts =
				f -> new DataType.Registry.Value<>(f.getDataType() != DataType.INT);
		TypecheckException e = assertThrows(TypecheckException.class,
				() -> AdapterUtil.checkSupportedDataTypes(noInts, new TestOperator(schema(), EXPECTED)));
		assertEquals("Schema for input #2 uses the unsupported data type int for field n.c", e.getMessage());
		assertTrue(AdapterUtil.hasUnsupportedDataType(EXPECTED, noInts));

		Schema noIntSchema = schema(field("a", CompleteDataType.forString()));
		AdapterUtil.checkSupportedDataTypes(noInts, new TestOperator(noIntSchema));
		assertFalse(AdapterUtil.hasUnsupportedDataType(noIntSchema, noInts));
	}

	@Test
	public void validateIPPortNumber() throws Exception {
		Operator op = new TestOperator();
		// Both ends, 0 and 65535, are accepted. -1 and 65536 fail, and the latter message quotes
		// the rejected number.
		AdapterUtil.validateIPPortNumber(0, op, "port");
		AdapterUtil.validateIPPortNumber(65535, op, "port");
		assertThrows(PropertyTypecheckException.class, () -> AdapterUtil.validateIPPortNumber(-1, op, "port"));
		PropertyTypecheckException e = assertThrows(PropertyTypecheckException.class,
				() -> AdapterUtil.validateIPPortNumber(65536, op, "port"));
		assertTrue(e.getMessage().contains("Invalid port number: 65536"), e.getMessage());
	}

	private static String levelOf(org.slf4j.Logger logger) {
		// Assumes the logging backend is logback, whose Logger exposes the level that getLogger
		// set.
		return ((ch.qos.logback.classic.Logger) logger).getLevel().toString();
	}

	@Test
	public void getLoggerTakesTheMoreVerboseLevel() {
		// LOG_LEVEL and DECOUPLE_SYSTEM_LOGGER are static and shared across tests, hence the reset
		// in finally.
		try {
			ClientProperties.Logging.LOG_LEVEL = 3;
			// Expected pairs: LOG_LEVEL 3 with WARN gives TRACE, -5 with ERROR gives WARN, and 1
			// with INFO gives DEBUG, so the more verbose of the two wins. Once decoupled, the
			// requested ERROR is kept.
			assertEquals("TRACE", levelOf(AdapterUtil.getLogger(new TestOperator(), LogLevel.WARN)));
			ClientProperties.Logging.LOG_LEVEL = -5;
			assertEquals("WARN", levelOf(AdapterUtil.getLogger("adapter.b", LogLevel.ERROR)));
			ClientProperties.Logging.LOG_LEVEL = 1;
			assertEquals("DEBUG", levelOf(AdapterUtil.getLogger("adapter.c", LogLevel.INFO)));
			ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER = true;
			assertEquals("ERROR", levelOf(AdapterUtil.getLogger("adapter.d", LogLevel.ERROR)));
		} finally {
			ClientProperties.Logging.LOG_LEVEL = 0;
			ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER = false;
		}
		// Over several levels DEBUG is the most verbose; with no levels at all the result is OFF.
		assertEquals(LogLevel.DEBUG, AdapterUtil.getTheMostVerboseLogLevel(LogLevel.WARN, LogLevel.DEBUG, LogLevel.INFO));
		assertEquals(LogLevel.OFF, AdapterUtil.getTheMostVerboseLogLevel());
	}

	@Test
	public void removeFields() throws Exception {
		Tuple t = schema(field("a", CompleteDataType.forString()), field("b", CompleteDataType.forInt()),
				field("c", CompleteDataType.forLong())).createTuple();
		t.setField("a", "x");
		t.setField("c", 7L);
		// Removes b and ignores the unknown name. The result has a new schema with the remaining
		// fields in their order and keeps their values, so c moves to index 1.
		Tuple r = AdapterUtil.removeFields(t, "b", "missing");
		assertEquals(schema(field("a", CompleteDataType.forString()), field("c", CompleteDataType.forLong())), r.getSchema());
		assertEquals("x", r.getString(0));
		assertEquals(7L, r.getLong(1));
	}

	@Test
	public void createProposedSchemaName() {
		assertEquals("Out_schema", AdapterUtil.createProposedSchemaName("Out", "_schema"));
		// An empty base name yields an empty string, not the bare suffix.
		assertEquals("", AdapterUtil.createProposedSchemaName("", "_schema"));
	}

	@Test
	public void findPropertyDescriptorIndexByPropertyName() {
		List<SBPropertyDescriptor> pds = Arrays.asList(new SBPropertyDescriptor("host"), new SBPropertyDescriptor("port"));
		// Returns the list position of the matching descriptor, or -1 when none matches, which
		// includes an empty list.
		assertEquals(1, AdapterUtil.findPropertyDescriptorIndexByPropertyName(pds, "port"));
		assertEquals(-1, AdapterUtil.findPropertyDescriptorIndexByPropertyName(pds, "user"));
		assertEquals(-1, AdapterUtil.findPropertyDescriptorIndexByPropertyName(Collections.emptyList(), "port"));
	}

	@Test
	public void updateNonAbsolutePathFilename(@TempDir File dir) {
		String key = "com.tibco.ep.dtm.engine.data.area";
		try {
			// Relative names resolve against the directory in this system property; absolute and
			// empty names come back unchanged.
			System.setProperty(key, dir.getPath());
			assertEquals(new File(dir, "in/data.csv").getPath(), AdapterUtil.updateNonAbsolutePathFilename("in/data.csv"));
			String absolute = new File(dir, "x").getAbsolutePath();
			assertEquals(absolute, AdapterUtil.updateNonAbsolutePathFilename(absolute));
			assertEquals("", AdapterUtil.updateNonAbsolutePathFilename(""));
		} finally {
			// Clearing the property keeps it from leaking into other tests.
			System.clearProperty(key);
		}
	}

	@Test
	public void lockFileContention(@TempDir File dir) throws Exception {
		File f = new File(dir, "data.log");
		File sameFile = new File(dir, "./data.log");
		AdapterUtil.lockFile(f, "A");
		// Locks are keyed by the resolved file, so ./data.log is the same file as data.log. The
		// same owner may lock again, but another owner gets an exception naming the holder.
		AdapterUtil.lockFile(sameFile, "A");
		StreamBaseException e = assertThrows(StreamBaseException.class, () -> AdapterUtil.lockFile(sameFile, "B"));
		assertTrue(e.getMessage().contains("already locked by 'A'"), e.getMessage());

		// Unlocking under an owner that does not hold the lock leaves it in place, so B still
		// cannot lock until A unlocks.
		AdapterUtil.unlockFile(f, "B");
		assertThrows(StreamBaseException.class, () -> AdapterUtil.lockFile(f, "B"));
		AdapterUtil.unlockFile(sameFile, "A");
		AdapterUtil.lockFile(f, "B");
		AdapterUtil.unlockFile(f, "B");
	}

	@Test
	public void getRandomPortSkipsExcludesAndUsedPorts() throws Exception {
		// Excludes 1025 through 64999, so each of the 20 draws must land in 65000..65535. The test
		// therefore expects no port below 1025 either.
		int[] excludes = IntStream.range(1025, 65000).toArray();
		for (int i = 0; i < 20; i++) {
			int port = AdapterUtil.getRandomPort(excludes);
			assertTrue(port >= 65000 && port <= 65535, "port " + port);
		}
		// Port 0 binds any free port. The socket stays open inside try-with-resources, so that
		// port is in use when checked.
		try (ServerSocket used = new ServerSocket(0)) {
			assertFalse(AdapterUtil.isPortAvailable(used.getLocalPort()));
		}
	}
}
