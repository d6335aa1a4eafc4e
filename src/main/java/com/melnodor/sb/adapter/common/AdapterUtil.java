package com.melnodor.sb.adapter.common;

import static com.melnodor.sb.operator.Operator.LogLevel.ALL;
import static com.melnodor.sb.operator.Operator.LogLevel.DEBUG;
import static com.melnodor.sb.operator.Operator.LogLevel.ERROR;
import static com.melnodor.sb.operator.Operator.LogLevel.INFO;
import static com.melnodor.sb.operator.Operator.LogLevel.OFF;
import static com.melnodor.sb.operator.Operator.LogLevel.TRACE;
import static com.melnodor.sb.operator.Operator.LogLevel.WARN;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.operator.Operator.PropertyTypecheckException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Class AdapterUtil 
 *  
 *  A collection of utility methods for use with StreamBase adapters and
 *  other StreamBase-level features.
 *
 */
public final class AdapterUtil {
	
	// utility class; no instances allowed
	private AdapterUtil() {}
	
	/**
	 * Sets the named String or Blob field on a Tuple to the given value,
	 * depending on field type.
	 * 
	 * @param t Tuple to set the specified field
	 * @param fieldName the field name within the Tuple to set
	 * @param value String value to set; this will be converted to a ByteArrayView before adding to
	 * 								an already existing Tuple if the field is a Blob field
	 * 
	 * @throws TupleException If the target field does not exist.
	 */
	public static void setStringOrBlobField(Tuple t, String fieldName, String value) 
																		throws TupleException{
		final Schema.Field field = t.getSchema().getField(fieldName);
		setStringOrBlobField(t, field, value);
	}
	
	/**
	 * Sets the numbered String or Blob field on a Tuple to the given value,
	 * depending on field type.
	 * 
	 * @param t Tuple to set the specified field
	 * @param fieldNumber the 0-based field index within the Tuple
	 * @param value String value to set; this will be converted to a ByteArrayView before adding to
	 * 								an already existing Tuple if the field is a Blob field
	 * 
	 * @throws TupleException If the target field does not exist.
	 */
	public static void setStringOrBlobField(Tuple t, int fieldNumber, String value) 
																		throws TupleException {
		final Schema.Field field = t.getSchema().getField(fieldNumber);
		setStringOrBlobField(t, field, value);
	}
	
	/**
	 * Sets the given String or Blob field on a Tuple to the given value,
	 * depending on field type.
	 * 
	 * @param t Tuple to set the specified field.
	 * @param field the Schema.Field of the target field
	 * @param value String value to set; this will be converted to a ByteArrayView before adding to
	 * 								an already existing Tuple if the field is a Blob field
	 * 
	 * @throws TupleException If the target field cannot be set
	 * 
	 * @throws RuntimeException If the target field DataType is not Blob or String
	 */
	public static void setStringOrBlobField(Tuple t, Schema.Field field, String value) 
																			throws TupleException {
		// A null value leaves the field untouched and skips the type check. So a null never
		// throws, even for a field that is neither String nor Blob.
		if (value != null) {
			final DataType dt = field.getDataType(); 
			if (dt == DataType.STRING) {
				t.setString(field, value);
			} else if (dt == DataType.BLOB) {
				// getBytes() with no argument encodes with the platform default charset.
				t.setBlobBuffer(field, ByteArrayView.makeView(value.getBytes()));
			} else {
				throw new RuntimeException("Illegal DataType given to setStringOrBlobField: "+dt);
			}
		}
	}
	
	
	/**
	 * Validates an input or output schema against an expected schema. No fields from the expected 
	 * schema can be missing in the actual schema to be considered valid. If extra fields exist in 
	 * the actual schema that are not in the expected schema, typecheck will fail.
	 *  
	 * @param operator The operator associated with the Schema that will receive a 
	 *                 TypecheckException during an error.
	 * @param expectedSchema The Schema containing all expected fields and types.
	 * @param actualSchema The actual Schema to be validated against expectedSchema.
	 * @param isInputSchema true if the input Schema is being validated, false if the output 
	 *                      Schema is being validated.
	 * @param index the deploy time index of the Schema to be validated.
	 * @param errorPrefix the error prefix to add to all errors on the TypecheckException.
	 * 
	 * @throws TypecheckException if errors in the actualSchema exist.
	 */
	public static void validateSchema(Operator operator, Schema expectedSchema, Schema actualSchema,
	        boolean isInputSchema, int index, String errorPrefix) throws TypecheckException {
	    validateSchema(operator, expectedSchema, actualSchema, isInputSchema, index,
	            errorPrefix, null, true, null);
	}

    
    /**
     * Validates an input or output schema against an expected schema. No fields from the expected 
     * schema can be missing in the actual schema to be considered valid. If extra fields exist in 
     * the actual schema that are not in the expected schema, typecheck will fail.
     *  
     * @param op The operator associated with the Schema that will receive a 
     *                 TypecheckException during an error.
     * @param propertyName The property to return an error for if the Schema is invalid.
     * @param expectedSchema The Schema containing all expected fields and types.
     * @param actualSchema The actual Schema to be validated against expectedSchema.
     * @param isInputSchema true if the input Schema is being validated, false if the output 
     *                      Schema is being validated.
     * @param index the deploy time index of the Schema to be validated.
     * @param errorPrefix the error prefix to add to all errors on the PropertyTypecheckException.
     * 
     * @throws PropertyTypecheckException if errors in the actualSchema exist.
     */
    public static void validateSchema(Operator op, String propertyName, Schema expectedSchema, Schema actualSchema,
            boolean isInputSchema, int index, String errorPrefix) throws PropertyTypecheckException {
        validateSchema(op, propertyName, expectedSchema, actualSchema, isInputSchema, index,
                errorPrefix, null, true, null);
    }
	
	
	/**
	 * Validates an input or output schema against an expected schema. Looks for schema errors and 
	 * throws a TypecheckException if there are errors associated with validating either the input 
	 * or output schema of an operator at deploy time.
	 * 
	 * @param operator The operator associated with the Schema that will receive a 
	 *                 TypecheckException during an error.
	 * @param expectedSchema The Schema containing all expected fields and types.
	 * @param actualSchema The actual Schema to be validated against expectedSchema.
	 * @param isInputSchema true if the input Schema is being validated, false if the output 
	 *                      Schema is being validated.
	 * @param index the deploy index of the Schema to be validated.
	 * @param errorPrefix the error prefix to add to all errors on the TypecheckException.
	 * @param optionalFields a Set of Strings of optional fields (or '.' separated nested field
	 *                       strings). Optional fields are not checked if they don't exist in the
	 *                       schema.
	 * @param checkForUnexpectedFields boolean, if true, check for extra fields in the schema that 
	 *                                 aren't part of the expected schema
	 * @param fieldsToAdd a list that receives the expected fields missing from the actual schema,
	 *                    instead of reporting them as errors. These are what would need to be
	 *                    added to the schema to match the expected schema. Contents of this list
	 *                    param are only valid if an exception is not thrown from the method.
	 *                    
	 * @throws TypecheckException Thrown if errors in the actualSchema exist.
	 */
	public static void validateSchema(Operator operator, Schema expectedSchema, Schema actualSchema,
	        boolean isInputSchema, int index, String errorPrefix, Set<String> optionalFields, 
	        boolean checkForUnexpectedFields, List<Schema.Field> fieldsToAdd) throws TypecheckException {
	    final List<String> schemaDifferences = getSchemaDifferences(expectedSchema, actualSchema, 
	            optionalFields, checkForUnexpectedFields, fieldsToAdd, "");
	    // index is 0-based but the message shows it 1-based, so index 0 appears as "port (1)". All
	    // differences are joined into one message.
	    if (schemaDifferences.size() > 0) {
            throw new TypecheckException(
                operator.getLocation(),
                String.format(
                    "Error(s) in schema of %s %s port (%d): %s",
                    errorPrefix, (isInputSchema ? "input" : "output"), 
                    index + 1, join(schemaDifferences, "; ")));
	    }
	}
	
    /**
     * Validates an input or output schema against an expected schema. Looks for schema errors and 
     * throws a PropertyTypecheckException if there are errors associated with validating either the input 
     * or output schema of an operator at deploy time.
     * 
     * @param op The operator associated with the Schema that will receive a 
     *                 TypecheckException during an error.
     * @param propertyName The property to return an error for if the Schema is invalid.
     * @param expectedSchema The Schema containing all expected fields and types.
     * @param actualSchema The actual Schema to be validated against expectedSchema.
     * @param isInputSchema true if the input Schema is being validated, false if the output 
     *                      Schema is being validated.
     * @param index the deploy index of the Schema to be validated.
     * @param errorPrefix the error prefix to add to all errors on the PropertyTypecheckException.
     * @param optionalFields a Set of Strings of optional fields (or '.' separated nested field
     *                       strings). Optional fields are not checked if they don't exist in the
     *                       schema.
     * @param checkForUnexpectedFields boolean, if true, check for extra fields in the schema that 
     *                                 aren't part of the expected schema
     * @param fieldsToAdd a list that receives the expected fields missing from the actual schema,
     *                    instead of reporting them as errors. These are what would need to be
     *                    added to the schema to match the expected schema. Contents of this list
     *                    param are only valid if an exception is not thrown from the method.
     *                    
     * @throws PropertyTypecheckException Thrown if errors in the actualSchema exist.
     */
    public static void validateSchema(Operator op, String propertyName, Schema expectedSchema, Schema actualSchema,
            boolean isInputSchema, int index, String errorPrefix, Set<String> optionalFields, 
            boolean checkForUnexpectedFields, List<Schema.Field> fieldsToAdd) throws PropertyTypecheckException {
        final List<String> schemaDifferences = getSchemaDifferences(expectedSchema, actualSchema, 
                optionalFields, checkForUnexpectedFields, fieldsToAdd, "");
        if (schemaDifferences.size() > 0) {
            // PropertyTypecheckException is an inner class of Operator, so it needs the operator
            // instance as its enclosing object.
            throw op.new PropertyTypecheckException(
                propertyName,
                String.format(
                    "Error(s) in schema of %s %s port (%d): %s",
                    errorPrefix, (isInputSchema ? "input" : "output"), 
                    index + 1, join(schemaDifferences, "; ")));
        }
    }
	
    /**
     * Validates an input or output schema against an expected schema. Looks for schema errors and 
     * throws a PropertyTypecheckException if there are errors associated with validating either the input 
     * or output schema of an operator at deploy time.
     * 
     * @param op The operator associated with the Schema that will receive a 
     *                 TypecheckException during an error.
     * @param propertyName The property to return an error for if the Schema is invalid.
     * @param expectedSchema The Schema containing all expected fields and types.
     * @param actualSchema The actual Schema to be validated against expectedSchema.
     * @param isInputSchema true if the input Schema is being validated, false if the output 
     *                      Schema is being validated.
     * @param index the deploy index of the Schema to be validated.
     * @param errorPrefix the error prefix to add to all errors on the PropertyTypecheckException.
     * @param isAllFieldsOptional if true, fields missing from the actual schema are not reported.
     * @param checkForUnexpectedFields boolean, if true, check for extra fields in the schema that 
     *                                 aren't part of the expected schema
     * @param fieldsToAdd a list that receives the expected fields missing from the actual schema,
     *                    instead of reporting them as errors. These are what would need to be
     *                    added to the schema to match the expected schema. Contents of this list
     *                    param are only valid if an exception is not thrown from the method.
     *                    
     * @throws PropertyTypecheckException Thrown if errors in the actualSchema exist.
     */

    public static void validateSchema(Operator op, String propertyName, Schema expectedSchema, Schema actualSchema,
            boolean isInputSchema, int index, String errorPrefix, boolean isAllFieldsOptional, 
            boolean checkForUnexpectedFields, List<Schema.Field> fieldsToAdd) throws PropertyTypecheckException {
        // optionalFields is null here, so only isAllFieldsOptional decides whether missing fields
        // are reported.
        final List<String> schemaDifferences = getSchemaDifferences(expectedSchema, actualSchema, null, isAllFieldsOptional, 
                checkForUnexpectedFields, fieldsToAdd, "");
        if (schemaDifferences.size() > 0) {
            throw op.new PropertyTypecheckException(
                propertyName,
                String.format(
                    "Error(s) in schema of %s %s port (%d): %s",
                    errorPrefix, (isInputSchema ? "input" : "output"), 
                    index + 1, join(schemaDifferences, "; ")));
        }
    }
	
	private static List<String> getSchemaDifferences(Schema expectedSchema, Schema actualSchema, 
	        Set<String> optionalFields, boolean checkForUnexpectedFields, List<Schema.Field> fieldsToAdd, String curr) {
	    // Keeps the per-field optional behaviour by passing isAllFieldsOptional as false.
	    return getSchemaDifferences(expectedSchema, actualSchema, optionalFields, false, checkForUnexpectedFields, 
	            fieldsToAdd, curr);
	}
	
    /**
     * Recursive worker. curr is the dotted path of the enclosing tuple fields, so field "c" inside
     * tuple "b" inside "a" is reported as "a.b.c". A missing field is detected only through the
     * TupleException thrown by getField, and the same flags and fieldsToAdd list are passed down
     * to every nested level.
     */
    private static List<String> getSchemaDifferences(Schema expectedSchema, Schema actualSchema, 
            Set<String> optionalFields, boolean isAllFieldsOptional, boolean checkForUnexpectedFields, 
            List<Schema.Field> fieldsToAdd, String curr) {
		final List<String> differences = new LinkedList<String>();
		for (Schema.Field expectedField : expectedSchema.getFields()) {
			String expected = expectedField.getName();
			try {
				final Schema.Field actualField = actualSchema.getField(expected); 
				// A type mismatch is reported once, and the code does not descend into that field,
				// so mismatched tuples never produce nested messages.
				if (actualField.getDataType() != expectedField.getDataType()) {
					differences.add(
						String.format(
							"field '%s%s' is expected to be of type '%s', actual type found is '%s'",
							curr, expected, expectedField.getDataType().getName(), actualField.getDataType().getName()));
				} else if (expectedField.getDataType().equals(DataType.TUPLE)) {
					differences.addAll(
						getSchemaDifferences(
								expectedField.getSchema(), 
								actualField.getSchema(), optionalFields, isAllFieldsOptional, checkForUnexpectedFields, fieldsToAdd, 
								String.format("%s%s.", curr, expected)));
			    } else if (expectedField.getDataType().equals(DataType.LIST)) {
			        // Walks matching list levels in step. For list(list(int)) against
			        // list(list(long)) the loop passes two levels and then reports both complete
			        // types in full.
			        CompleteDataType exptype = expectedField.getElementType();
                    CompleteDataType acttype = actualField.getElementType();
			        // descend through nested list element types until they differ or end
			        for (;;) {
    			        DataType expectedElementType = exptype.getDataType();
    			        DataType actualElementType = acttype.getDataType();
    			        if (expectedElementType != actualElementType) {
    			            differences.add(
                                    String.format(
                                            "field '%s%s' is expected to be of type '%s', actual type found is '%s'",
                                            curr, expected, expectedField.getCompleteDataType(), actualField.getCompleteDataType()));
    			            break;
    			        }
    			        if (expectedElementType == DataType.TUPLE) {
    			            // A tuple held inside a list gets the same "field." prefix as a direct
    			            // tuple field, so paths carry no marker for the list level.
    			            differences.addAll(
                                    getSchemaDifferences(
                                            exptype.getSchema(), 
                                            acttype.getSchema(), optionalFields, isAllFieldsOptional, checkForUnexpectedFields, fieldsToAdd, 
                                            String.format("%s%s.", curr, expected)));
    			            break;
    			        }
    			        // Any other scalar element type that matches ends the comparison with no
    			        // difference recorded.
    			        if (expectedElementType != DataType.LIST) {
    			            break;
    			        }
                        exptype = exptype.getElementType();
                        acttype = acttype.getElementType();
                    }
                }
            } catch (TupleException e) {
                // When a list is supplied, every missing field goes into it, nested ones included.
                // Those entries are the bare nested Field objects with no path, and optional
                // fields are listed too, so nothing about missing fields reaches differences.
                if (fieldsToAdd != null) {
                    fieldsToAdd.add(expectedField);
                } else {
                    final String field = String.format("%s%s", curr, expected);
                    // A nested optional field has to be named by its full dotted path, for example
                    // "a.b.c". Listing only "c" in optionalFields does not cover it.
                    if (!isAllFieldsOptional && (optionalFields == null || 
                        !optionalFields.contains(field))) {
                        differences.add(
                            String.format(
                                "field '%s (%s)' is missing",
                                field,
                                expectedField.getDataType().getName()));
                    }
                }
            }
        }
        // This check runs at every nested level the walk reaches, because the flag is passed down.
        // Only names absent from the expected schema at that level are flagged. Type differences
        // on matching names are reported above.
        if (checkForUnexpectedFields) {
            for (Schema.Field actualField : actualSchema.getFields()) {
                String actual = actualField.getName();
                try {
                    expectedSchema.getField(actual);
                } catch (TupleException e) {
                    differences.add(String.format("unexpected field '%s%s (%s)' found", 
                            curr, actual, actualField.getDataType()));
                }
            }
        }
        return differences;
    }
	
    /**
     * An empty collection yields an empty string. The delimiter goes only between elements.
     */
    private static String join( Collection<String> c, String delim) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for( String s : c ) {
            if( !first )
                    sb.append( delim );
            first = false;
            sb.append( s );
        }
        return sb.toString();
    }
    
    /**
     * Finds the Field having the given name, ignoring case.
     * @return The matching Field, null if not found.
     */
    public static Schema.Field findFieldIgnoreCase( Schema sch, String fldName ) {
    	if( sch == null )
    		return null;

    	// When names differ only by case, the first field in schema order wins. A null schema
    	// returns null instead of throwing.
    	for (Schema.Field f : sch.getFields()) {
            if( f.getName().equalsIgnoreCase( fldName )) 
            	return f;
        }
    	return null;
    }
    

	/**
	 * Returns the Schema field with the given name (ignoring case) in the given Schema,
	 * checking that it has the expected 'required' type.
	 * @param sch the Schema to search
	 * @param type the com.melnodor.sb.DataType expected
	 * @param name the String name of the field expected
	 * @throws TypecheckException if the named field is missing or does not have the required type
	 * @return the matching Schema.Field object, which is guaranteed to be non-null
	 */
	public static Schema.Field ensureFieldExists(Schema sch, DataType type, String name)
														throws TypecheckException {
	    return ensureFieldExists(sch, type, name, true);
    }
    
	/**
	 * Checks if the Schema field with the given name (ignoring case) in the given Schema
	 * has the expected 'required' type. Similar to the other method but permits
	 * acting on fields which may or may not be present.
	 * @param sch the Schema to search
	 * @param type the com.melnodor.sb.DataType expected
	 * @param name the String name of the field expected
	 * @param isReq if the field is required to be present 
     * @throws TypecheckException if the named field does not have the required type,
     *                  or if it is required to be present and is not.
     * @return the matching Schema.Field object, which if not required and missing, will be null
     */
    public static Schema.Field ensureFieldExists(Schema sch, DataType type, String name, boolean isReq)
    														throws TypecheckException {
        // The first case-insensitive match decides. A wrong type throws even when isReq is false,
        // so optional fields are still type-checked when present.
        for (Schema.Field f : sch.getFields()) {
            if (name.equalsIgnoreCase(f.getName())) {
                if (f.getDataType() == type) {
                    return f;
                } else {
                    throw new TypecheckException(String.format(
                            "Expected field named %s on the input port to have type %s (currently has type %s)",
                            name, type, f.getDataType()));
                }
            }
        }
        if (isReq) {
            throw new TypecheckException(String.format(
                    "Expected a %s field named '%s' on the input port",
                    type, name));
        } else {
            return null;
        }
    }
	
	// File locking/unlocking, a map of canonical filenames and locker
    //  Map< canonical filename, name (of adapter/service who has locked) >
	private static final Map<String,String> lockedFiles = new HashMap<String,String>();
	/**
	 * Attempts to lock the given file.
     *
	 * @param file File to lock.
     * @param locker - name of the locker (for informational purposes only).
     * @throws StreamBaseException if there is contention
	 */
	public static void lockFile(File file, String locker) throws StreamBaseException {
	    final String filename = file.getAbsolutePath();
		// Keyed by canonical path, so two different spellings of the same file contend for one
		// lock. The lock exists only in this class's static map and covers only this process.
		final String canonicalName = Util.getCanonicalPath(filename);
		String adapterWithLock  = null;
		// The lookup and the insert must happen under one monitor. Otherwise two lockers could
		// both see no entry and both believe they hold the file.
		synchronized (lockedFiles) {
			// Does another adapter or some other component already have the file?
			 adapterWithLock = lockedFiles.get(canonicalName);
			if (adapterWithLock == null) {
				lockedFiles.put(canonicalName, locker);
			}
		}
		// Re-locking by the same locker succeeds silently. Locks are not counted, so a single
		// unlockFile releases them.
		if ( (adapterWithLock != null) && !adapterWithLock.equals(locker)) {
			throw new StreamBaseException(String.format(
					"Unable to lock '%s' by '%s'. File already locked by '%s'",
					filename, locker, adapterWithLock));
		}
		return;
	}
    
	/**
	 * Attempt to unlock the given file.
	 * If not locked, or if locked by a different locker, then a no-op.
	 * 
	 * @param file - file to unlock.
     * @param unlocker - name of the locker
	 */
	public static void unlockFile(File file, String unlocker) {
	    final String filename = file.getAbsolutePath();
		final String canonicalName = Util.getCanonicalPath(filename);
		synchronized (lockedFiles) {
			// Only the current locker may release the lock
			String locker = lockedFiles.get(canonicalName);
			// The name is compared with equals. A different name, or a file that is not locked,
			// leaves the map unchanged.
			if (locker != null && locker.equals(unlocker)) {
				lockedFiles.remove(canonicalName);
			}
		}
	}
    
	/**
	 * Returns true if the given Schema has a Timestamp field (perhaps an embedded field)
	 * @param schema
	 * @param isEmbedded true if embedded Schema fields should also be checked, false otherwise
	 * @return true if the given Schema has a Timestamp field
	 */
	public static boolean hasTimestampFields(Schema schema, boolean isEmbedded) {
		return hasFieldsOfType(schema, isEmbedded, DataType.TIMESTAMP);
    }
    
	/**
	 * Returns true if the given Schema has a embedded tuple
	 * @param schema
	 * @param isEmbedded true if embedded Schema fields should also be checked, false otherwise
	 * @return true if the given Schema has a Tuple field
	 */
	public static boolean hasTupleFields(Schema schema, boolean isEmbedded) {
		return hasFieldsOfType(schema, isEmbedded, DataType.TUPLE);
	}
	
    public static boolean hasFieldsOfType(Schema schema, boolean isEmbedded, DataType type) {
        final Set<DataType> dataTypes = new HashSet<DataType>(Arrays.asList(type));
        return hasFieldsOfType(schema, isEmbedded, dataTypes);
    }
	
	/**
	 * Returns on the first match. Only TUPLE fields are descended into when isEmbedded is set;
	 * list element types are not inspected.
	 */
	public static boolean hasFieldsOfType(Schema schema, boolean isEmbedded, Set<DataType> types) {
		for (Schema.Field field : schema.getFields()) {
			DataType dataType = field.getDataType();
			if (types.contains(dataType)) {
				return true;
			}
			if (isEmbedded && ((dataType == DataType.TUPLE) &&
				hasFieldsOfType(field.getSchema(), isEmbedded, types))) {
				return true;
			}
		}
		return false;
	}

    /**
     * Looks at the input schema(s) of an Operator and checks if they
     * support a given set of DataTypes as defined in a DataType.Registry.
     * 
     * @param supported the registry of data types supported
     * @param o the Operator to be checked
     * @throws TypecheckException if one or more field datatypes in the Operator schemas are not supported.
     */
    public static void checkSupportedDataTypes(
            DataType.Registry<DataType.Registry.Value<Boolean>> supported, Operator o)
            throws TypecheckException {
        
        // Checks only input ports; output schemas are not examined.
        for (int i = 0; i < o.getInputPortCount(); i++) {
            checkSupportedDataTypes(supported, o.getInputSchema(i),
                    MessageFormat.format("Schema for input #{0} uses the unsupported data type '{0} for field {1}'", i + 1));
        }
    
    }

    /**
     * Check if a schema has a DataType unsupported by a adapter/source/operator.
     * Useful for adapters whose Java backend does not support a particular DataType.
     * @param errorFormat a MessageFormat string with two args: the DataType name and the field path
     * @throws TypecheckException if one or more fields in the Schema (or recursively embedded Schema)
     * 											of unsupported DataType exist
     */
	public static void checkSupportedDataTypes(
			final DataType.Registry<DataType.Registry.Value<Boolean>> supported, Schema schema, String errorFormat)
			throws TypecheckException {
		// The traversal visits each field with its path. The first unsupported field throws, which
		// ends the walk. errorFormat receives the type name as {0} and the path as {1}.
		final SchemaUtil.SchemaTraversal<TypecheckException> tt = new SchemaUtil.SchemaTraversal<TypecheckException>() {
			@Override
			public void visitField(Schema.Field field, String fieldPath) throws TypecheckException {
				if (!supported.get(field).val) {
					throw new TypecheckException(MessageFormat.format(errorFormat, field.getDataType().getName(),
									fieldPath));
				}
			}
		};
		tt.run(schema, "");
	}
    
	/**
	 * Check if a schema has a DataType unsupported by a adapter/source/operator.
	 * Useful for adapters whose Java backend does not support a particular DataType.
	 * @param schema schema to examine
	 * @param supported the registry of data types supported from DataType.Registry
	 * @return true if an unsupported data type is found, otherwise false
	 */
	public static boolean hasUnsupportedDataType(Schema schema, DataType.Registry<DataType.Registry.Value<Boolean>> supported) {
		try {
			// The message is discarded, so an empty format is enough here. Only whether the check
			// throws matters.
			checkSupportedDataTypes(supported, schema, "");
			return false;
		} catch (TypecheckException e) {
			return true;
		}
	}
    
    /**
     * Limits and message format for IP port number validation.
     */
    public static final int MIN_IP_PORT = 0;
    public static final int MAX_IP_PORT = 65535;
    public static final String INVALID_IP_PORT_MSG_FORMAT = " Invalid port number: %s; legal range is >= 0 and <= 65535";
    
    /**
     * Validates that an IP port number is between 0 and 65535, inclusive.  Throws an exception
     * if port number is invalid.
     * @param portNum The port number.
     * @param op The operator owning the property.
     * @param propertyName The property name to use for the PropertyTypecheckException if thrown.
     * @throws PropertyTypecheckException Throws a port validation error if the port number 
     * falls outside the min/max limits.
     */
    public static void validateIPPortNumber(int portNum, Operator op, String propertyName)
            throws PropertyTypecheckException {
        // Both bounds are inclusive, so 0 and 65535 pass while -1 and 65536 are rejected.
        if( portNum<MIN_IP_PORT || portNum>MAX_IP_PORT )
            throw op.new PropertyTypecheckException(propertyName,
                    String.format(INVALID_IP_PORT_MSG_FORMAT, portNum));
    }

    
    // Log levels ordered from least to most verbose
    private static final Map<Integer, LogLevel> ordinalToLogLevelMap = new HashMap<>();
    /**
     * The two maps must stay exact inverses of each other. getLogger reads the first and
     * getTheMostVerboseLogLevel reads the second.
     */
    private static final Map<LogLevel, Integer> logLevelMapToOrdinalMap;
    static {
    	ordinalToLogLevelMap.put(0, OFF);
    	ordinalToLogLevelMap.put(1, ERROR);
    	ordinalToLogLevelMap.put(2, WARN);
    	ordinalToLogLevelMap.put(3, INFO);
    	ordinalToLogLevelMap.put(4, DEBUG);
    	ordinalToLogLevelMap.put(5, TRACE);
    	ordinalToLogLevelMap.put(6, ALL);

    	logLevelMapToOrdinalMap = new HashMap<>();
		logLevelMapToOrdinalMap.put(OFF, 0);
		logLevelMapToOrdinalMap.put(ERROR, 1);
		logLevelMapToOrdinalMap.put(WARN, 2);
		logLevelMapToOrdinalMap.put(INFO, 3);
		logLevelMapToOrdinalMap.put(DEBUG, 4);
		logLevelMapToOrdinalMap.put(TRACE, 5);
		logLevelMapToOrdinalMap.put(ALL, 6);
    }
    
    /**
     * Get a logger named after the given operator that respects the StreamBase log level.
     * Unless ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER is set, the greater verbosity of
     * ClientProperties.Logging.LOG_LEVEL and the explicitly requested log level is used.
     * @param caller The operator requesting the logger.
     * @param logLevel The minimum desired log level for which these log messages should be output.
     * @return The logger.
     */
    public static Logger getLogger(Operator caller, LogLevel logLevel) {
    	return AdapterUtil.getLogger(caller.getName(), logLevel);
    }

    /**
     * Get a logger that respects the StreamBase log level.
     * Unless ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER is set, the greater verbosity of
     * ClientProperties.Logging.LOG_LEVEL and the explicitly requested log level is used.
     * If the log level cannot be set on the logging backend, a warning is logged and the
     * current log level is kept.
     * @param loggerName The logger name.
     * @param logLevel The minimum desired log level for which these log messages should be output.
     * @return The logger.
     */
    public static Logger getLogger(String loggerName, LogLevel logLevel) {
		// Read on every call, so a change to the client property affects loggers created
		// afterwards.
		final boolean decouple = com.melnodor.sb.client.ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER;

        // Get the desired log level ordinal
        // If we're decoupling the system logger from the SB log level then immediately arrive at the desired log level.
        // Otherwise, get the StreamBase log level first and take the max of this and logLevel.
		int desiredLogLevelOrdinal = logLevel.ordinal();
        Logger logger = LoggerFactory.getLogger(loggerName);

		if (!decouple) {
			int serverLogLevel = com.melnodor.sb.client.ClientProperties.Logging.LOG_LEVEL;

			// Levels below -2 are treated as -1
			if (serverLogLevel < -2) {
				serverLogLevel = -1;
			}
			
			// Levels above 3 are capped at 3
			else if (serverLogLevel > 3) {
				serverLogLevel = 3;
			}

			// Map the StreamBase log level to an adapter log level ordinal; defaults to OFF
			int serverLogLevelOrdinal = 0;
			// Levels 1 and 2 both map to DEBUG (4). The clamping above means every value reaching
			// this switch has a case, so the default of 0 is never used here.
			switch (serverLogLevel) {
				// Corresponds to Operator.LogLevel.ERROR
				case -2:
					serverLogLevelOrdinal = 1;
					break;

					// Corresponds to Operator.LogLevel.WARN
				case -1:
					serverLogLevelOrdinal = 2;
					break;

					// Corresponds to Operator.LogLevel.INFO
				case 0:
					serverLogLevelOrdinal = 3;
					break;

					// Corresponds to Operator.LogLevel.DEBUG
				case 1:
					serverLogLevelOrdinal = 4;
					break;

					// Corresponds to Operator.LogLevel.DEBUG
				case 2:
					serverLogLevelOrdinal = 4;
					break;

					// Corresponds to Operator.LogLevel.TRACE
				case 3:
					serverLogLevelOrdinal = 5;
					break;
			}

			// Go at least as verbose as the StreamBase log level.
			// If we needed something more verbose, then use that.
			desiredLogLevelOrdinal = Math.max(serverLogLevelOrdinal, logLevel.ordinal());
		}

		try {
			// The ordinal is used as a key into ordinalToLogLevelMap, so it has to stay within
			// 0..6, or a null level is passed on.
			LogLevel desiredLogLevel = ordinalToLogLevelMap.get(desiredLogLevelOrdinal);
			Operator.setLogLevel(logger, desiredLogLevel);
		} catch (StreamBaseException e) {
			logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", logLevel));
		}

		return logger;
	}

    /**
     * Determine which LogLevel has the greatest verbosity of a given set of LogLevels.
     * This returns the most verbose LogLevel of a given set.
     * OFF is considered less verbose than ALL.
     *
     * @param levels The specified LogLevel verbosities
     * @return The most verbose of the given specified set of levels
     */
	public static LogLevel getTheMostVerboseLogLevel(LogLevel... levels) {
    	// Default to the least verbose possible
    	LogLevel mostVerboseLevel = OFF;

    	for (LogLevel level : levels) {
    		// Strictly greater, so on a tie the earlier level is kept. With no arguments the
    		// result is OFF. A null element throws NullPointerException when the missing map value
    		// is unboxed.
    		if (logLevelMapToOrdinalMap.get(level) > logLevelMapToOrdinalMap.get(mostVerboseLevel)) {
				mostVerboseLevel = level;
			}
		}
    	return mostVerboseLevel;
	}
    
    /**
     * Removes the named Field(s) from the Schema of the given Tuple, returning
     * a new Tuple on an altered Schema that omits the specified Field(s).
     * <p>Use this method with care!  It is meant to be short-lived convenience
     * method for use in some adapters.
     * @param tuple the Tuple to remove the named Field(s)
     * @param fields names of the fields to remove.
     * @return a reference to a new Tuple on a revised Schema copied from the given Tuple
     * @throws TupleException if a field cannot be copied to the new Tuple
     */
    public static Tuple removeFields(Tuple tuple, String ... fields) throws TupleException {
    	final Schema startSchema = tuple.getSchema();
    	final List<String> removeFieldNames = Arrays.asList(fields);
    	final List<Schema.Field> newFields = new LinkedList<Schema.Field>();
    	for (Schema.Field f : startSchema.getFields()) {
    	    // Matching is exact and case-sensitive. Names not present in the schema are ignored,
    	    // and removing nothing still returns a new tuple.
    	    if (!removeFieldNames.contains(f.getName())) {
    	        newFields.add(f);
    	    }
    	}
    	// The new schema has a null name and keeps the original field order. Values are then
    	// copied by name from the source tuple.
    	final Tuple result = (new Schema(null, newFields)).createTuple();
    	for (Schema.Field f : result.getSchema().getFields()) {
    		tuple.copyField(startSchema.getField(f.getName()), result, f);
    	}
    	return result;
    }
    

    /**
     * Creates a proposed name by concatenating the suffix to the object name.
     * Returns an empty string if the object name is empty.
     */
    public static String createProposedSchemaName(String objectName, String suffix) {
        // Both parts depend on objectName. When Util.isEmpty(objectName) holds, the suffix is
        // dropped too. For example, ("Out", "_schema") gives "Out_schema".
        final String parent = Util.isEmpty(objectName) ? "" : objectName;
        final String newSuffix = Util.isEmpty(objectName) ? "" : suffix;
        
        return parent + newSuffix;
    }
    
    /** 
     * Returns an index of a property descriptor with the name equal to `findName`, -1 if 
     * no property descriptor of that name could be found.
     * @param sbPropertyDescriptors The list of property descriptions.
     * @param findName the name to search in the list
     * @return Returns an index of the items in the list if matching, or -1 if not found.
     */
    public static int findPropertyDescriptorIndexByPropertyName(List<SBPropertyDescriptor> sbPropertyDescriptors, String findName) {
        int x=0;
        // Returns the first match. If no name matches, the loop leaves x equal to size(), which
        // becomes -1, so an empty list also gives -1.
        for (; x < sbPropertyDescriptors.size(); x++) {
            if (sbPropertyDescriptors.get(x).getName().equals(findName)) {
                break;
            }
        }
        // If we hit the end, x should be == -1
        if (x == sbPropertyDescriptors.size()) {
            x= -1;
        }
        return x;
    }
    
    /**
     * If `filename` is a relative path, then it is resolved against the directory given by the system property
     * "com.tibco.ep.dtm.engine.data.area" and the resulting path is returned.
     * If `filename` is an absolute path or empty, `filename` is returned unchanged.
     * @param filename The filename to potentially update.
     * @return The unchanged absolute path or the updated relative path.
     */
    public static String updateNonAbsolutePathFilename(String filename) {
        if (!Util.isEmpty(filename))  {
            File f = new File(filename);
            if (!f.isAbsolute()) {
                // If the system property is unset, File treats the null parent as absent and the
                // relative name is returned as a plain path.
                filename = new File(System.getProperty("com.tibco.ep.dtm.engine.data.area"), filename).getPath();
            }
        }
        return filename;
    }
    
    /**
     * Returns a random available TCP port number that is not one of the supplied excludes.
     * <p>This is intended to support internal operators 
     * which need to choose random ports, and not pick one that is already used.
     * <p><em>This code makes no guarantees whatsoever about thread safety,</em> Thread A 
     * could call this function to get a port, and before a socket is actually bound on that port
     * Thread B could also call and get the same port.
     * @throws `StreamBaseException` if it can't find a port
     * @return a random port number from 1025 through 65535
     */
    public static int getRandomPort(int ... excludes) throws StreamBaseException {
    	// Allows 65536 - 1025 = 64511 attempts. Each attempt draws independently from 1025..65535,
    	// so a port may be tried more than once.
    	int maxIndices = MAX_IP_PORT + 1;
        
        int i = 1025;
        attempts:
        for(; i < maxIndices; i++) {
            int tryPort = ThreadLocalRandom.current().nextInt(1025, MAX_IP_PORT + 1); // nextInt() range is low inclusive, high exclusive
            for(int ex : excludes) {
                if (ex == tryPort) {
                    continue attempts;
                }
            }
            if (isPortAvailable(tryPort)) {
                return tryPort;
            }
        }
        throw new StreamBaseException(MessageFormat.format("Tried {0} times to allocate a random listen port, and failed", maxIndices - 1025));
    }
    
    public static boolean isPortAvailable(int port) {
    	// A successful bind on the port means it is free right now. Any IOException, including a
    	// failed bind, is reported as unavailable.
    	try (final ServerSocket socket = new ServerSocket(port); ) {
    		socket.close();
        	return true;
        } catch (IOException ignore) {
        	return false;
        }
    }
}
