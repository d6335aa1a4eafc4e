/*
 * Converts between XML text and tuples, in both directions, using one fixed set of options.
 * Parsing starts at the public populateTuple. It strips a leading byte order mark, opens a StAX
 * event reader and finds the root element. It then hands each element whose mapped name matches a
 * schema field to populateField, which routes lists to populateList, tuples and captures to the
 * private populateTuple, and other types to retrieveLeafElementValue. Elements that match no field
 * are skipped with discardXML. Building starts at buildXML, which recurses over a field and keeps
 * the path of field names in fieldNameStack so dotted paths can decide which fields become
 * attributes. The stack and the SimpleDateFormat are mutable per-instance state shared by every
 * call.
 */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLTupleConverter
{
	/**
	 * The byte order mark as it appears in a decoded Java string. removeUTF8BOM strips it so the
	 * parser first sees the prolog or the root element.
	 */
	public static final String UTF8_BOM = "\uFEFF";

	/**
	 * Records where the next unread event sits, for log messages. If peek or getLocation fails,
	 * every throwable is swallowed and all three values stay -1, so building a location never
	 * interrupts the error report it belongs to.
	 */
	private class XMLLocation
	{
		public int line = -1;
		public int column = -1;
		public int offset = -1;

		public XMLLocation(XMLEventReader xmlEventReader)
		{
			try
			{
				// peek rather than nextEvent, so taking a location never moves the stream. The
				// position is therefore that of the next unread event, not of the event just
				// consumed.
				Location location = xmlEventReader.peek().getLocation();
				this.line = location.getLineNumber();
				this.column = location.getColumnNumber();
				this.offset = location.getCharacterOffset();
			}
			catch(Throwable t) {}
		}

		@Override
		public String toString()
		{
			return String.format("line: %d, column: %d, offset: %d",
									this.line,
									this.column,
									this.offset);
		}
	}

	/**
	 * Must not be null: getNextEvent asks it whether trace is enabled for every event read, and
	 * the warning paths log through it.
	 */
	private Logger logger = null;

	/**
	 * Names the field of a nested tuple that holds the element's own text rather than a child
	 * element. When it is empty, no field is treated that way in either direction.
	 */
	private String elementValueFieldName = null;
	/**
	 * Turns on reading attributes into nested tuples while parsing, and writing them while
	 * building.
	 */
	private boolean attributeValuesSupported;
	/**
	 * Names a list-of-tuples field whose items carry one attribute each: the name at position 0
	 * and the value at position 1.
	 */
	private String attributeValuesFieldName = null;
	/**
	 * Dotted full paths, such as "Top.s1", of fields that buildXML writes as attributes of the
	 * enclosing element instead of as child elements. Each path is matched against the joined
	 * fieldNameStack plus the field name.
	 */
	private Set<String> attributeTupleFieldNames = null;

	/**
	 * True only for a non-null, non-empty set, which lets getAttributes skip building the dotted
	 * prefix when no field can match.
	 */
	public boolean hasAttributeTupleFieldNames() { return this.attributeTupleFieldNames != null && this.attributeTupleFieldNames.size() > 0; }
	public boolean hasAttributeTupleField(String fullQualifiedFieldName) { return this.attributeTupleFieldNames != null && this.attributeTupleFieldNames.contains(fullQualifiedFieldName); }

	/**
	 * The field names from the top-level field down to the one being written. buildXML pushes and
	 * pops a name around each non-null field, and the joined path drives attribute lookups and
	 * error messages.
	 */
	private final Stack<String> fieldNameStack = new Stack<String>();

	private String dateTimeFormat = null;
	/**
	 * Built once in the constructor and shared by parsing and formatting, so a timestamp written
	 * by buildXML uses the same pattern and zone that parseStringAsTimestamp reads.
	 */
	SimpleDateFormat dateTimeFormatter = null;
	/**
	 * Read only while constructing, where false switches the shared formatter to UTC.
	 */
	boolean assumeLocalTimeZone = true;

	/**
	 * While parsing, decides whether an empty list item or one holding the null text becomes a
	 * null entry or is dropped. While building, decides whether a null entry is written as an
	 * element holding the null text or skipped.
	 */
	private boolean includeNullListValues = true;

	public void setIncludeNullListValues(boolean includeNullListValues) { this.includeNullListValues = includeNullListValues; }

	/**
	 * The text that stands for a null value: list items with this text parse as null, and null
	 * list items are written as this text.
	 */
	private String nullValueRepresentation = "null";

	public void setNullValueRepresentation(String nullValueRepresentation) { this.nullValueRepresentation = nullValueRepresentation; }

	/**
	 * Affects parsing only, through getTag. Building uses namespaceVariable instead.
	 */
	private boolean useNamespaces = false;
	private String namespaceFieldSeparator = ":";

	/**
	 * Prefix written before every built element name, such as "SB" giving "SB:Top". Empty means
	 * names are written bare.
	 */
	private String namespaceVariable = "";
	/**
	 * URI declared once on the top-level element that buildXML writes, bound to namespaceVariable
	 * when one is set and otherwise as the default namespace.
	 */
	private String namespaceURI = "";
	/**
	 * Computed once in the constructor so that each element written only checks a boolean.
	 */
	private boolean hasNamespaceVariable = false;
	private boolean hasNamespaceURI = false;

	public void setUseNamespaces(boolean useNamespaces) { this.useNamespaces = useNamespaces; }
	public void setNamespaceFieldSeparator(String namespaceFieldSeparator) { this.namespaceFieldSeparator = namespaceFieldSeparator; }

	/**
	 * Substring replacements applied to element and attribute names while parsing, entry by entry
	 * in the map's iteration order. Each entry works on the result of the earlier ones, so
	 * overlapping keys depend on that order.
	 */
	private Map<String, String> fieldNameReplacements = null;

	public void setFieldNameReplacements(Map<String, String> fieldNameReplacements) { this.fieldNameReplacements = fieldNameReplacements; }

	/**
	 * Uses defaults for everything but the date pattern: local time zone, null list items kept,
	 * "null" as the null text, no namespaces, ":" separator, no replacements, no element-value
	 * field, attributes off, no attribute paths and no namespace output.
	 */
	public XMLTupleConverter(Logger logger,
								String dateTimeFormat)
	{
		this(logger,
				dateTimeFormat,
				true,
				true,
				"null",
				false,
				":",
				null,
				null,
				false,
				null,
				null);
	}

	/**
	 * Same as the full constructor, but with no attribute paths, so only the attribute list field
	 * can produce attributes when building.
	 */
	public XMLTupleConverter(Logger logger,
								String dateTimeFormat,
								boolean assumeLocalTimeZone,
								boolean includeNullListValues,
								String nullValueRepresentation,
								boolean useNamespaces,
								String namespaceFieldSeparator,
								Map<String, String> fieldNameReplacements,
								String elementValueFieldName,
								boolean attributeValuesSupported,
								String attributeValuesFieldName)
	{
		this(logger,
				dateTimeFormat,
				assumeLocalTimeZone,
				includeNullListValues,
				nullValueRepresentation,
				useNamespaces,
				namespaceFieldSeparator,
				fieldNameReplacements,
				elementValueFieldName,
				attributeValuesSupported,
				attributeValuesFieldName,
				null);
	}

	/**
	 * Passes an empty namespace variable and URI, so built XML has unprefixed names and no xmlns
	 * declaration.
	 */
	public XMLTupleConverter(Logger logger,
								String dateTimeFormat,
								boolean assumeLocalTimeZone,
								boolean includeNullListValues,
								String nullValueRepresentation,
								boolean useNamespaces,
								String namespaceFieldSeparator,
								Map<String, String> fieldNameReplacements,
								String elementValueFieldName,
								boolean attributeValuesSupported,
								String attributeValuesFieldName,
								Set<String> attributeTupleFieldNames)
	{
		this(logger,
				dateTimeFormat,
				assumeLocalTimeZone,
				includeNullListValues,
				nullValueRepresentation,
				useNamespaces,
				namespaceFieldSeparator,
				fieldNameReplacements,
				elementValueFieldName,
				attributeValuesSupported,
				attributeValuesFieldName,
				attributeTupleFieldNames,
				"",
				"");
	}

	public XMLTupleConverter(Logger logger,
								String dateTimeFormat,
								boolean assumeLocalTimeZone,
								boolean includeNullListValues,
								String nullValueRepresentation,
								boolean useNamespaces,
								String namespaceFieldSeparator,
								Map<String, String> fieldNameReplacements,
								String elementValueFieldName,
								boolean attributeValuesSupported,
								String attributeValuesFieldName,
								Set<String> attributeTupleFieldNames,
								String namespaceVariable,
								String namespaceURI)
	{
		this.logger = logger;
		this.dateTimeFormat = dateTimeFormat;
		// SimpleDateFormat rejects an invalid pattern here, so a bad format fails at construction
		// rather than at the first timestamp.
		this.dateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
		this.assumeLocalTimeZone = assumeLocalTimeZone;
		if(!assumeLocalTimeZone)
		{
			// Without this call, both parsing and formatting use the JVM's default time zone.
			dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		this.includeNullListValues = includeNullListValues;
		this.nullValueRepresentation = nullValueRepresentation;
		this.useNamespaces = useNamespaces;
		this.namespaceFieldSeparator = namespaceFieldSeparator;
		this.fieldNameReplacements = fieldNameReplacements;
		this.elementValueFieldName = elementValueFieldName;
		this.attributeValuesSupported = attributeValuesSupported;
		this.attributeValuesFieldName = attributeValuesFieldName;
		this.attributeTupleFieldNames = attributeTupleFieldNames;

		this.namespaceVariable = namespaceVariable;
		this.namespaceURI = namespaceURI;
		this.hasNamespaceVariable = !Util.isEmpty(namespaceVariable);
		this.hasNamespaceURI = !Util.isEmpty(namespaceURI);
	}

	/**
	 * Reports a failure as a plain TypecheckException that is not tied to any operator property.
	 */
	public static void validateSchema(Schema schema) throws TypecheckException
	{
		validateSchema(schema, null, null);
	}

	/**
	 * Walks the schema recursively, rejecting any list whose element type is itself a list and
	 * descending into tuple fields. List element tuples and capture fields are not descended into,
	 * so lists nested there are not checked here. populateList rejects a list of lists only when
	 * it meets one during parsing.
	 */
	public static void validateSchema(Schema schema, String propertyName, Operator operator) throws TypecheckException
	{
		for(Field field : schema.getFields())
		{
			// All we care about here is whether or not nested lists are in use
			if(field.getDataType() == DataType.LIST &&
				field.getElementType().getDataType() == DataType.LIST)
			{
				// When both are null the exception is a plain one. Otherwise it is the operator's
				// property exception, which names propertyName.
				if(propertyName == null &&
					operator == null)
				{
					throw new TypecheckException(String.format("Field '%s' uses a nested list (list of lists)",
																field.getName()));
				}
				else
				{
					throw operator.new PropertyTypecheckException(propertyName,
															String.format("Field '%s' uses a nested list (list of lists)",
																			field.getName()));
				}
			}
			else if(field.getDataType() == DataType.TUPLE)
			{
				validateSchema(field.getSchema(), propertyName, operator);
			}
		}
	}

	private String getTag(StartElement start)
	{
		// Prefix the local name with the namespace prefix when namespaces
		// are in use, then apply the field name replacements.
		String nameSpace = this.useNamespaces ? start.getName().getPrefix() == null ?
																				"" :
																				start.getName().getPrefix()
												:
												"";
		// Example: with namespaces on and separator "_", <ns0:ActivityInput> maps to
		// "ns0_ActivityInput". With namespaces off it maps to "ActivityInput", and an element with
		// no prefix never gets a separator.
		String tag = (nameSpace.length() > 0 ?
												nameSpace + this.namespaceFieldSeparator :
												"") + start.getName().getLocalPart();
		if(this.fieldNameReplacements != null)
		{
			Iterator<Entry<String, String>> iter = this.fieldNameReplacements.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, String> kvp = iter.next();
				if(tag.contains(kvp.getKey()))
				{
					// String.replace replaces every occurrence, so a key of "-" with a value of
					// "_" turns "a-b-c" into "a_b_c".
					tag = tag.replace(kvp.getKey(), kvp.getValue());
				}
			}
		}

		return(tag);
	}

	/**
	 * Strips at most one leading mark. The argument must not be null.
	 */
	public static String removeUTF8BOM(String s)
	{
		if (s.startsWith(UTF8_BOM))
		{
			s = s.substring(1);
		}
		return s;
	}

	/**
	 * Matches only the root element against the top-level fields of the tuple's schema. If no
	 * field has the root's mapped name, the tuple is left unchanged and no error is raised. The
	 * operator and captureDepth are used only for capture fields. Every failure is wrapped with
	 * the message prefix "Error populating tuple: ", which the invalid-input checks in main rely
	 * on.
	 */
	public void populateTuple(String xmlMessage,
								Tuple tuple,
								Operator operator,
								int captureDepth) throws StreamBaseException
	{
		try
		{
			StringReader reader = new StringReader(removeUTF8BOM(xmlMessage));
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Stops the StAX parser from resolving external entities, so a DOCTYPE cannot pull in
			// outside content.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLEventReader xmlEventReader = inputFactory.createXMLEventReader(reader);
			XMLEvent event = null;

			// Skips the prolog, comments and whitespace before the root. A document with no
			// element ends in an exception from nextEvent, which the catch below wraps.
			do
			{
				event = getNextEvent(xmlEventReader);
			}
			while(event.getEventType() != XMLEvent.START_ELEMENT);

			StartElement start = event.asStartElement();
			String tag = getTag(start);

			Schema schema = tuple.getSchema();

			if(schema.hasField(tag))
			{
				Field field = schema.getField(tag);
				populateField(xmlEventReader,
								start,
								tuple,
								field,
								"",
								operator,
								captureDepth);
			}

			// Reads one event past the root's content. For input such as "</FIXML>aaa", this is
			// where the parser reports the trailing text as a parse error.
			event = getNextEvent(xmlEventReader);
		}
		catch(Exception e)
		{
			throw new StreamBaseException(String.format("Error populating tuple: %s",
															e.getMessage()),
											e);
		}
	}

	/**
	 * Consumes child events until the end tag of the current element, whose start tag the caller
	 * has already read. Children are read completely by populateField or discardXML, so the first
	 * END_ELEMENT seen here closes this element. The text returned is all character data directly
	 * inside the element, including whitespace between children, so pretty-printed input yields
	 * text such as "\n\n" rather than "".
	 */
	private String populateTuple(XMLEventReader xmlEventReader,
									Tuple tuple,
									String prefix,
									Operator operator,
									int captureDepth) throws Exception
	{
		Schema schema = tuple.getSchema();
		// Text can arrive in several CHARACTERS events, for example around an entity such as
		// &amp;, so the pieces are joined here.
		StringBuffer characters = new StringBuffer();

		while(true)
		{
			XMLEvent event = getNextEvent(xmlEventReader);

			switch(event.getEventType())
			{
				case XMLEvent.START_ELEMENT:
					StartElement startElement = event.asStartElement();
					String tag = getTag(startElement);

					if(schema.hasField(tag))
					{
						Field field = schema.getField(tag);
						populateField(xmlEventReader,
										event.asStartElement(),
										tuple,
										field,
										prefix,
										operator,
										captureDepth);
					}
					else
					{
						// This field is not in our schema, ignore.
						discardXML(xmlEventReader,
									startElement.getName().getLocalPart());
					}
					break;

				case XMLEvent.END_ELEMENT:
					return(characters.toString());

				case XMLEvent.CHARACTERS:
					characters.append(event.asCharacters().getData());
					break;

				case XMLEvent.COMMENT:
					Location location = event.getLocation();
					if(logger.isTraceEnabled())
					{
						logger.trace(String.format("Ignoring comment at line %d, column %d: '%s'",
														location.getLineNumber(),
														location.getColumnNumber(),
														((Comment)event).getText()));
					}
					break;

				default:
					// Other event types, such as processing instructions, are logged at info level
					// and skipped.
					logger.info(String.format("Ignoring event %d",
												event.getEventType()));
					break;
			}
		}
	}

	/**
	 * Called with the field's start tag already consumed. It reads through that element's end tag,
	 * and for lists also through any run of same-named siblings. Failures are logged with the
	 * dotted path and position and then rethrown. Each enclosing populateField logs the failure
	 * again, and the whole parse fails. Bad leaf values inside lists are the exception:
	 * populateList catches those itself.
	 */
	private void populateField(XMLEventReader xmlEventReader,
								StartElement startElement,
								Tuple tuple,
								Field field,
								String prefix,
								Operator operator,
								int captureDepth) throws Exception
	{
		try
		{
			DataType type = field.getDataType();
			String tag = field.getName();

			switch(type)
			{
				case LIST:
					List<Object> list = new LinkedList<Object>();
					// The field is already set when a run of elements with this tag appeared
					// earlier in the same parent. The values read now are appended after the
					// earlier ones, in document order.
					if(!tuple.isNull(field))
					{
						List<?> currentValue = tuple.getList(field);
						// The earlier items are copied into the fresh list before the field is
						// cleared, so clearing it loses nothing and the field is then reset with
						// old and new items together.
						tuple.setNull(field);
						list.addAll(currentValue);
						populateList(xmlEventReader,
									startElement,
									field.getElementType(),
									list,
									tag,
									prefix,
									operator,
									captureDepth);
						tuple.setList(field, list);
					}
					else
					{
						populateList(xmlEventReader,
										startElement,
										field.getElementType(),
										list,
										tag,
										prefix,
										operator,
										captureDepth);
						tuple.setList(field, list);
					}
					break;
				// A capture's schema comes from the operator for captureDepth, so the operator
				// must be non-null whenever the schema contains capture fields.
				case TUPLE:
				case CAPTURE:
					boolean isCapture = type == DataType.CAPTURE;

					Schema nestedSchema = null;
					if(isCapture)
					{
						CompleteDataType.CaptureType captureType = (CompleteDataType.CaptureType)field.getCompleteDataType();
						String captureName = captureType.getCaptureName();
						nestedSchema = operator.getSchemaForCapture(captureName, captureDepth);
					}
					else
					{
						nestedSchema = field.getSchema();
					}

					Tuple nestedTuple = nestedSchema.createTuple();
					if(this.attributeValuesSupported)
					{
						populateFieldAttributes(prefix,
												xmlEventReader,
												startElement,
											  tag,
											  nestedSchema,
											  nestedTuple);
					}

					// The prefix grows by one level per nested tuple, such as "FIXML." and then
					// "FIXML.Batch.". It is used only in log messages.
					String elementValue = populateTuple(xmlEventReader,
														nestedTuple,
														prefix + tag + ".",
														operator,
														captureDepth);

					// Stores the element's text when a value field is configured and present, and
					// the text is non-empty or the field is a string. So <p a="x"/> sets an empty
					// string in a STRING value field but leaves an INT value field null. The text
					// is passed as a String, and any conversion to the field type is left to
					// Tuple.setField.
					if(!Util.isEmpty(this.elementValueFieldName) &&
						nestedSchema.hasField(this.elementValueFieldName) &&
						(!Util.isEmpty(elementValue) ||
						nestedTuple.getSchema().getField(this.elementValueFieldName).getDataType() == DataType.STRING))
					{
						nestedTuple.setField(this.elementValueFieldName, elementValue);
					}

					if(isCapture)
					{
						tuple.setCapture(field, nestedTuple);
					}
					else
					{
						tuple.setTuple(field, nestedTuple);
					}
					break;
				default:
					// Returns null for an element with no text, so an empty <MyDate></MyDate>
					// leaves the field as it was and logs nothing.
					String value = retrieveLeafElementValue(xmlEventReader,
															tag);

					if(value != null)
					{
						// The first value wins. With <MyBool>true</MyBool><MyBool>false</MyBool>,
						// the field keeps true and the second element only produces a warning.
						if(tuple.isNull(field))
						{
							tuple.setField(field,
											field.getDataType() == DataType.TIMESTAMP ? parseStringAsTimestamp(value) : value);
						}
						else
						{
							this.logger.warn(String.format("Multiple instances of non-list field '%s' present in XML message at %s. Discarding all but the first value.",
																prefix + field.getName(),
																new XMLLocation(xmlEventReader).toString()));
						}
					}
					break;
			}
		}
		catch(Exception e)
		{
			// The stack trace is attached only at debug level. Rethrowing the same exception lets
			// each enclosing level add its own path and position.
			this.logger.warn(String.format("Error populating field '%s' from XML at %s: %s",
											prefix + field.getName(),
											new XMLLocation(xmlEventReader).toString(),
											e.toString()),
									this.logger.isDebugEnabled() ? e : null);
			throw e;
		}
	}

	/**
	 * Types an individually mapped attribute may fill. An attribute whose matching field is a
	 * list, tuple or other type is ignored.
	 */
	private static final Set<DataType> validAttributeDataTypes = new HashSet<DataType>(Arrays.asList(DataType.BLOB,
																										DataType.BOOL,
																										DataType.DOUBLE,
																										DataType.INT,
																										DataType.LONG,
																										DataType.STRING,
																										DataType.TIMESTAMP));

	/**
	 * Fills a nested tuple from an element's attributes in one of two exclusive ways. If the
	 * schema has the attribute list field, that field is replaced with one tuple per attribute,
	 * holding the local name at position 0 and the value at position 1. An element without
	 * attributes yields an empty list, not null. Otherwise each attribute, after name
	 * replacements, fills the field of the same name. Only the attribute's local name is used, so
	 * its prefix is ignored. A failing attribute is logged and skipped without stopping the
	 * others.
	 */
	private void populateFieldAttributes(String prefix,
										  XMLEventReader xmlEventReader,
										  StartElement startElement,
										  String tag,
										  Schema nestedSchema,
										  Tuple nestedTuple) throws TupleException
	{
		if(!Util.isEmpty(this.attributeValuesFieldName) && nestedSchema.hasField(this.attributeValuesFieldName)) // Native approach, single field to store attribute values
		{
			// Because this branch wins whenever the list field exists, a schema holding both
			// _ATTRIBUTES and DTDVersion puts the DTDVersion attribute only into the list, never
			// into the DTDVersion field.
			Field attributeValuesField = nestedSchema.getField(this.attributeValuesFieldName);
			Schema attibuteSchema = attributeValuesField.getElementType().getSchema();

			List<Tuple> attributeTuples = new LinkedList<Tuple>();
			Iterator<?> attributes = startElement.getAttributes();
			while(attributes.hasNext())
			{
				Attribute attribute = (Attribute)attributes.next();
				Tuple attributeTuple = attibuteSchema.createTuple();
				// The element type of the attribute list field must have string fields at
				// positions 0 and 1, because positions are used, not names.
				attributeTuple.setString(0, attribute.getName().getLocalPart());
				attributeTuple.setString(1, attribute.getValue().toString());

				attributeTuples.add(attributeTuple);
			}

			nestedTuple.setList(attributeValuesField, attributeTuples);
		}
		else // Alternative approach, fields to store individual attribute values
		{
			Iterator<?> attributes = startElement.getAttributes();
			while(attributes.hasNext())
			{
				Attribute attribute = (Attribute)attributes.next();
				String attributeName = attribute.getName().getLocalPart();

				if(this.fieldNameReplacements != null)
				{
					Iterator<Entry<String, String>> iter = this.fieldNameReplacements.entrySet().iterator();
					while(iter.hasNext())
					{
						Entry<String, String> kvp = iter.next();
						if(attributeName.contains(kvp.getKey()))
						{
							attributeName = attributeName.replace(kvp.getKey(), kvp.getValue());
						}
					}
				}

				// An attribute with no matching field is ignored, as are the attributes s, v and
				// xr on the FIXML root in main.
				if(nestedSchema.hasField(attributeName))
				{
					Field nestedField = nestedSchema.getField(attributeName);
					DataType type = nestedField.getDataType();
					if(validAttributeDataTypes.contains(type))
					{
						try
						{
							String value = attribute.getValue();
							nestedTuple.setField(attributeName,
											type == DataType.TIMESTAMP ? parseStringAsTimestamp(value) : value);
						}
						catch(Exception e)
						{
							this.logger.warn(String.format("Error populating '%s' attribute of field '%s' from XML at %s: %s",
															attributeName,
															prefix + startElement.getName(),
															new XMLLocation(xmlEventReader).toString(),
															e.toString()),
													this.logger.isDebugEnabled() ? e : null);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a run of consecutive sibling elements that share the list's mapped tag, one item per
	 * pass. It is entered with the first item's start tag already consumed. After each item it
	 * skips non-element events and peeks. Another start tag with the same mapped name is consumed
	 * and read as the next item; anything else ends the run. A later run of the same tag comes
	 * back through populateField, which appends it to the list.
	 */
	private void populateList(XMLEventReader xmlEventReader,
								StartElement startElement,
								CompleteDataType listElementType,
								List<Object> list,
								String tag,
								String prefix,
								Operator operator,
								int captureDepth) throws Exception
	{
		while(true)
		{
			switch(listElementType.getDataType())
			{
				case LIST:
					// Thrown on the first item. populateField logs it and rethrows, so the parse
					// fails.
					throw new Exception(String.format("Field '%s' uses an unsupported data type: list of lists",
																tag));
				case TUPLE:
						Schema schema = listElementType.getSchema();
						Tuple nestedTuple = schema.createTuple();

						if(this.attributeValuesSupported)
						{
							populateFieldAttributes(prefix,
													 xmlEventReader,
													 startElement,
													 tag,
													 schema,
													 nestedTuple);
						}

						// The prefix is passed on unchanged, without the list's tag, so log paths
						// for fields inside list items leave out the list name.
						String elementValue = populateTuple(xmlEventReader,
																nestedTuple,
																prefix,
																operator,
																captureDepth);

						// Unlike a single tuple, text equal to the null text is not stored, so
						// <Info>null</Info> leaves the value field null. The text is never null
						// here, because populateTuple always returns a string.
						if(!Util.isEmpty(this.elementValueFieldName) &&
							schema.hasField(this.elementValueFieldName) &&
							!elementValue.equals(this.nullValueRepresentation) &&
							(!Util.isEmpty(elementValue) ||
							nestedTuple.getSchema().getField(this.elementValueFieldName).getDataType() == DataType.STRING))
						{
							nestedTuple.setField(this.elementValueFieldName, elementValue);
						}

						list.add(nestedTuple);
					break;
				default:
					// Taken before the value is read, so a warning points at the start of the
					// item's content.
					XMLLocation loc = new XMLLocation(xmlEventReader);
					try
					{
						String value = retrieveLeafElementValue(xmlEventReader,
																tag);
						// Example with "null" as the null text: <MyIntList>null</MyIntList> and
						// <MyIntList></MyIntList> both add a null entry when null items are
						// included. Otherwise they add nothing, and the list comes out shorter
						// than the element run.
						if(value != null &&
							!value.equals(this.nullValueRepresentation))
						{
							list.add(getValueAsJavaObject(listElementType.getDataType(),
															value));
						}
						else if(this.includeNullListValues)
						{
							list.add(null);
						}
					}
					catch(Exception e)
					{
						// A value that fails to convert, such as "1011x" for an INT list, is
						// logged and dropped without adding even a null. Reading goes on with the
						// next sibling.
						String message = String.format("Error populating list field '%s' from XML at %s: %s",
														prefix + tag,
														loc.toString(),
														e.toString());
						this.logger.warn(message, this.logger.isDebugEnabled() ? e : null);
					}
					break;
			}

			// Without this skip, whitespace between sibling items would be the peeked event, and
			// each run would stop after one item.
			discardNonElementEvents(xmlEventReader);

			XMLEvent event = xmlEventReader.peek();
			// The name is mapped as for any element, with namespace prefix and field name
			// replacements. peek() returns null at the end of the stream.
			if(event != null &&
				event.isStartElement() &&
				getTag(event.asStartElement()).equals(tag))
			{
				// We're going to process another list element, so reset the start element
				startElement = event.asStartElement();
				// Consumes the next item's start tag, so the next pass starts at that item's
				// content, which is the same state populateList is first called in.
				event = getNextEvent(xmlEventReader);
			}
			else
			{
				// No more list elements with this tag
				break;
			}
		}
	}

	/**
	 * Joins all text up to the element's own end tag, because nested children are consumed by
	 * discardXML before any end tag can be seen. It returns null only when there is no text at
	 * all. <MyPrice><x/></MyPrice> gives null, while "<a> </a>" gives a single space.
	 */
	private String retrieveLeafElementValue(XMLEventReader xmlEventReader,
											String tag) throws Exception
	{
		StringBuffer ret = new StringBuffer();

		while(true)
		{
			XMLEvent event = getNextEvent(xmlEventReader);
			if(event.isCharacters())
			{
				ret.append(event.asCharacters().getData());
			}
			else if(event.isStartElement())
			{
				// Nested elements are discarded entirely; only the
				// element's own character data is kept.
				String nestedTag = event.asStartElement().getName().getLocalPart();
				discardXML(xmlEventReader,
							nestedTag);
			}
			else if(event.isEndElement())
			{
				return(ret.length() == 0 ? null : ret.toString());
			}
		}
	}

	/**
	 * Turns the text of one list item into the Java object for the element type. BLOB uses
	 * String.getBytes with the platform default charset. Integer.parseInt and Long.parseLong
	 * reject surrounding whitespace, so " 123 " fails for INT and LONG, while Double.parseDouble
	 * trims it and accepts it.
	 */
	private Object getValueAsJavaObject(DataType type, String value) throws Exception
	{
		Object ret = null;
		switch(type)
		{
			case BLOB:
				ret = ByteArrayView.makeView(value.getBytes());
				break;
			case BOOL:
				// Accept only what Util recognizes as a true or false string;
				// anything else is an error.
				if(Util.isTrueString(value))
				{
					ret = new Boolean(true);
				}
				else if(Util.isFalseString(value))
				{
					ret = new Boolean(false);
				}
				else
				{
					throw new TupleException(String.format("Invalid boolean value: \"%s\"", value));
				}
				break;
			case DOUBLE:
				ret = Double.parseDouble(value);
				break;
			case INT:
				ret = Integer.parseInt(value);
				break;
			case LONG:
				ret = Long.parseLong(value);
				break;
			case STRING:
				ret = value;
				break;
			case TIMESTAMP:
				ret = parseStringAsTimestamp(value);
				break;
			default:
				// Types with no text form here, such as captures, fail, and populateList logs and
				// drops the item.
				throw new Exception(String.format("Unsupported data type: %s",
													type.getName()));
		}

		return(ret);
	}

	/**
	 * Skips the rest of an element whose start tag has already been consumed. Every nested start
	 * tag pushes its local name, and an end tag pops only when it matches the top. Example: called
	 * with "a" on <a><b/><c>x</c></a>, it pushes b and pops it, pushes c and pops it, and then
	 * pops a, at which point the stack is empty and the loop stops.
	 */
	private void discardXML(XMLEventReader xmlEventReader, String tag) throws XMLStreamException
	{
		Stack<String> tagStack = new Stack<String>();

		tagStack.push(tag);
		while(!tagStack.empty())
		{
			XMLEvent event = getNextEvent(xmlEventReader);

			if(event.isStartElement())
			{
				tagStack.push(event.asStartElement().getName().getLocalPart());
			}
			else if(event.isEndElement())
			{
				String name = event.asEndElement().getName().getLocalPart();
				if(name.equals(tagStack.peek()))
				{
					tagStack.pop();
				}
			}
		}
	}

	/**
	 * Stops in front of the next start or end tag, or at the end of the stream, without consuming
	 * it. This lets the caller peek at it.
	 */
	private void discardNonElementEvents(XMLEventReader xmlEventReader) throws XMLStreamException
	{
		while(xmlEventReader.hasNext())
		{
			XMLEvent event = xmlEventReader.peek();
			if(event.isStartElement() || event.isEndElement())
			{
				break;
			}
			getNextEvent(xmlEventReader);
		}
	}

	/**
	 * Every event read by the parsing methods comes through here. At trace level it logs the event
	 * type, the event text with newlines shown as \n, the position of the following event and the
	 * caller's stack, which is costly for each event and so is done only when trace is on.
	 */
	private XMLEvent getNextEvent(XMLEventReader xmlEventReader) throws XMLStreamException
	{
		XMLEvent ret = xmlEventReader.nextEvent();

		if(this.logger.isTraceEnabled())
		{
			StringBuilder sb = new StringBuilder();
			XMLLocation loc = new XMLLocation(xmlEventReader);

			// A fresh exception's stack shows which parsing method pulled this event.
			StackTraceElement[] elements = new Exception().getStackTrace();
			for(StackTraceElement element : elements)
			{
				sb.append(String.format("    %s\n",
												element.toString()));
			}

			this.logger.trace(String.format("%s: '%s', %s\n%s",
											getEventTypeName(ret),
											ret.toString().replaceAll("\\n",
																		"\\\\n"),
											loc.toString(),
											sb.toString()));
		}

		return(ret);
	}

	/**
	 * Returns a label for logging by testing the event kinds in a fixed order. Kinds with no test
	 * here, such as comments and DTDs, are labeled "Unknown".
	 */
	public String getEventTypeName(XMLEvent event)
	{
		return(event.isAttribute() ? "Attribute" :
								event.isCharacters() ? "Characters" :
								event.isEndDocument() ? "EndDocument" :
								event.isEndElement() ? "EndElement" :
								event.isEntityReference() ? "EntityReference" :
								event.isNamespace() ? "Namespace" :
								event.isProcessingInstruction() ? "ProcessingInstruction" :
								event.isStartDocument() ? "StartDocuement" :
								event.isStartElement() ? "StartElement" :
								"Unknown");
	}

	/**
	 * Normalizes fractional seconds and a trailing Z, then parses with the shared formatter. A
	 * ParseException is rethrown with the original text and the pattern in its message.
	 * DateFormat.parse(String) needs only a leading part of the text to match, not the whole
	 * string.
	 */
	private Timestamp parseStringAsTimestamp(String value) throws Exception
	{
		try
		{
			Date date = dateTimeFormatter.parse(processMicrosecondAndISOTimeZone(value));
			return new Timestamp(date);
		}
		catch (ParseException e)
		{
			throw new Exception(String.format("Error parsing timestamp string '%s' using date/time format '%s': %s",
																value,
																this.dateTimeFormat,
																e.getMessage()),
										e);
		}
	}

	/**
	 * Matches a dot followed by six or seven digits. Shorter fractions such as ".123" do not match
	 * and pass through unchanged.
	 */
	Pattern patternMicroSecond = Pattern.compile("(\\.[0-9][0-9][0-9][0-9][0-9][0-9]?[0-9])");

	private String processMicrosecondAndISOTimeZone(String value)
	{
		Matcher matcher = patternMicroSecond.matcher(value);
		if (matcher.find())
		{
			// Keeps the first six digits after the dot, then divides by 1000. Example: ".1234567"
			// and ".123456" keep "123456", which gives 123, so the text becomes ".123" and parses
			// as milliseconds.
			int microseconds = Integer.parseInt(matcher.group().substring(1, 7));
			int milliseconds = microseconds / 1000;

			// The milliseconds are written without leading zeros. ".012345" gives 12 and becomes
			// ".12", which a millisecond field reads as 12 ms, matching the original fraction.
			value = matcher.replaceFirst("." + milliseconds);
		}
		// Replace a trailing Z with +0000 so that ISO-8601 UTC time zone
		// designators can be parsed.
		if (value.endsWith("Z"))
		{
			// "20091113T120000Z" becomes "20091113T120000+0000", which a pattern ending in a zone
			// letter such as Z can read. Offsets written as "+01:00" are left unchanged.
			value = value.substring(0, value.length() - 1) + "+0000";
		}

		return value;
	}

	/**
	 * The inverse of parsing, with the same pattern and zone. Anything finer than a millisecond is
	 * lost through toDate.
	 */
	private String formatTimestamp(Timestamp ts)
	{
		return dateTimeFormatter.format(ts.toDate());
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// Methods related to building XML message from a tuple
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public String buildXML(Tuple tuple, Field field)
	{
		// Clearing the stack makes every dotted path start at this field.
		StringBuilder sb = new StringBuilder();

		this.fieldNameStack.clear();
		buildXML(tuple,
					field,
					sb,
					true);

		return(sb.toString());
	}

	/**
	 * Writes nothing for a null field, not even an empty element. Tuples and captures get an open
	 * tag, an xmlns declaration when this is the top level, attributes, the element value, the
	 * child fields and a close tag. Lists write one element per item, named after the list field.
	 * Other types write one element holding the formatted value. The field name is pushed before
	 * the children are written, so their dotted paths include it.
	 */
	private void buildXML(Tuple tuple, Field field, StringBuilder sb, boolean topLevel)
	{
		// Returning before the push keeps the stack balanced for null fields.
		if(tuple.isNull(field))
		{
			return;
		}

		String tag = field.getName();
		DataType type = field.getDataType();

		this.fieldNameStack.push(tag);

		if(type == DataType.TUPLE || type == DataType.CAPTURE)
		{
			try
			{
				Tuple subtuple = null;

				if(type == DataType.TUPLE)
				{
					subtuple = tuple.getTuple(field);
				}
				else
				{
					subtuple = tuple.getCapture(field);
				}

				sb.append("<");

				if (this.hasNamespaceVariable)
				{
					sb.append(String.format("%s:%s", this.namespaceVariable, tag));
				}
				else
				{
					sb.append(String.format("%s", tag));
				}

				// Only the top-level element declares the namespace, and nested elements use the
				// same prefix. With variable "SB" and URI u, the output starts <SB:Top
				// xmlns:SB='u'>.
				if(topLevel && this.hasNamespaceURI)
				{
					if(this.hasNamespaceVariable)
					{
						sb.append(String.format(" xmlns:%s='%s'",
													this.namespaceVariable,
													this.namespaceURI));
					}
					else
					{
						sb.append(String.format(" xmlns='%s'",
													this.namespaceURI));
					}
				}

				// Get attribute field values
				String attributes = getAttributes(subtuple, tag);
				if(attributes != null)
				{
					// Each attribute in the string begins with a space, so it is appended directly
					// after the tag name.
					sb.append(attributes);
				}

				sb.append(">");

				// Get the element value
				String elementValue = getElementValue(subtuple, tag);
				// Because getElementValue concatenates with "", a null value field reads as the
				// text "null". That text is dropped here when the null text is "null".
				if(elementValue != null && !elementValue.equals(this.nullValueRepresentation))
				{
					sb.append(elementValue);
				}

				// For the top-level field Top this gives "Top.". Inside a nested Middle tuple it
				// gives "Top.Middle.".
				String prefix = Util.join(".",
											this.fieldNameStack.toArray()) + ".";

				// Process other fields
				for(Field subfield : subtuple.getSchema().getFields())
				{
					String subfieldName = subfield.getName();

					String fullyQualifiedSubfieldName = prefix + subfieldName;
					// The value field, the attribute list field and the fields listed as
					// attributes are already in the open tag or text, so they are skipped as
					// children to avoid writing them twice.
					if(!isElementValueOrAttributeValuesField(subfield) &&
						!hasAttributeTupleField(fullyQualifiedSubfieldName))
					{
						buildXML(subtuple,
									subfield,
									sb,
									false);
					}
				}
			}
			catch(TupleException e)
			{
				// A failed read is logged. The close tag below is still written, so the output
				// stays balanced.
				logger.warn(String.format("Error retrieving tuple field '%s': %s",
																		field.getName(),
																		e.getMessage()),
								e);
			}
			if(this.hasNamespaceVariable)
			{
				sb.append(String.format("</%s:%s>", this.namespaceVariable, tag));
			}
			else
			{
				sb.append(String.format("</%s>", tag));
			}
		}
		else if(type == DataType.LIST)
		{
			DataType elementType = field.getElementType().getDataType();
			try
			{
				List<?> list = tuple.getList(field);
				for(Object value : list)
				{
					// A null item is either skipped or written as an element holding the null
					// text, depending on includeNullListValues.
					if(value == null &&
						!this.includeNullListValues)
					{
						continue;
					}

					if(this.hasNamespaceVariable)
					{
						sb.append(String.format("<%s:%s", this.namespaceVariable, tag));
					}
					else
					{
						sb.append(String.format("<%s", tag));
					}

					String attributes = null;
					if(value != null)
					{
						// Only tuple items can carry attributes. Scalar items are written with a
						// bare open tag.
						if(elementType == DataType.TUPLE)
						{
							// For lists of tuples, each tuple supplies the
							// attributes of its own element
							attributes = getAttributes((Tuple)value, tag);
						}

						if(attributes != null)
						{
							sb.append(attributes);
						}
					}
					sb.append(">");

					if(value == null)
					{
						// The null text is written as given, without escaping.
						sb.append(this.nullValueRepresentation);
					}
					else if(elementType == DataType.TUPLE)
					{
						Tuple nestedTuple = (Tuple)value;

						// The element value is the item's text, as for a single tuple
						String elementValue = getElementValue(nestedTuple, tag);
						if(elementValue != null && !elementValue.equals(this.nullValueRepresentation))
						{
							sb.append(elementValue);
						}

						// The stack still ends with the list field's name, so every item of
						// Top.Full checks attribute paths of the form "Top.Full.<field>".
						String prefix = Util.join(".",
												  this.fieldNameStack.toArray()) + ".";

						for(Field nestedField : nestedTuple.getSchema().getFields())
						{
							String nestedFieldName = nestedField.getName();
							String fullyQualifiedNestedFieldName = prefix + nestedFieldName;
							if(!isElementValueOrAttributeValuesField(nestedField) &&
								!hasAttributeTupleField(fullyQualifiedNestedFieldName))
							{
								buildXML(nestedTuple,
										nestedField,
										sb,
										false);
							}
						}
					}
					else
					{
						sb.append(prepareXMLValue(value,
													field.getElementType().getDataType()));
					}

					if(this.hasNamespaceVariable)
					{
						sb.append(String.format("</%s:%s>", this.namespaceVariable, tag));
					}
					else
					{
						sb.append(String.format("</%s>", tag));
					}
				}
			}
			catch(NullValueException e) {}
			catch(TupleException e) {}
		}
		else
		{
			if(this.hasNamespaceVariable)
			{
				sb.append(String.format("<%s:%s>", this.namespaceVariable, tag));
			}
			else
			{
				sb.append(String.format("<%s>", tag));
			}

			// The value cannot be null here, because null fields returned at the top.
			Object value = tuple.getField(field);
			sb.append(prepareXMLValue(value, type));

			if(this.hasNamespaceVariable)
			{
				sb.append(String.format("</%s:%s>", this.namespaceVariable, tag));
			}
			else
			{
				sb.append(String.format("</%s>", tag));
			}
		}

		// Done, now we can pop off the field name
		this.fieldNameStack.pop();
	}

	/**
	 * Formats timestamps with the shared pattern and escapes blob and string text. Other types use
	 * toString unescaped, so a double 1.23 is written as "1.23".
	 */
	private Object prepareXMLValue(Object value, DataType type)
	{
		return(type == DataType.TIMESTAMP ? formatTimestamp((Timestamp)value) :
										type == DataType.BLOB ? escapeXML(((ByteArrayView)value).asString()) :
										type == DataType.STRING ? escapeXML(value.toString()) :
										value.toString());
	}

	/**
	 * Returns the escaped text of the configured value field, or null when none is configured or
	 * the schema lacks it. A null field value comes back as "null", from the string concatenation.
	 */
	private String getElementValue(Tuple tuple, String tag)
	{
		Schema schema = tuple.getSchema();

		if(!Util.isEmpty(this.elementValueFieldName) &&
			schema.hasField(this.elementValueFieldName))
		{
			try
			{
				Field elementValueField = schema.getField(this.elementValueFieldName);
				return(escapeXML("" + tuple.getField(elementValueField)));
			}
			catch(TupleException e)
			{
				logger.error(String.format("Error getting element value from tuple field %s: %s",
																					tag,
																					e.getMessage()),
								e);
			}
		}
		return(null);
	}

	/**
	 * Builds the attribute text for an element, such as ` a="x" b="y"`, or returns null when
	 * attributes are off or none apply. Names come first from the attribute list field, then from
	 * fields whose dotted path is listed as an attribute. A name seen twice from either source
	 * raises an exception, which is logged, and then all attributes of that element are dropped.
	 * With the stack holding Top, the path "Top.s1" makes Top's non-null field s1 into s1="...".
	 */
	private String getAttributes(Tuple tuple, String tag)
	{
		if(tuple == null)
		{
			return(null);
		}

		Schema schema = tuple.getSchema();

		if(this.attributeValuesSupported)
		{
			StringBuffer sb = new StringBuffer();
			Set<String> attributeNamesFound = new HashSet<String>();
			try
			{
				// If specified, extract attributes from a list of attribute name/value tuples
				if(!Util.isEmpty(this.attributeValuesFieldName) &&
					schema.hasField(this.attributeValuesFieldName) &&
					!tuple.isNull(this.attributeValuesFieldName))
				{
					Field attributeValuesField = schema.getField(this.attributeValuesFieldName);

					List<?> list = tuple.getList(attributeValuesField);

					for(Object value : list)
					{
						Tuple attributeTuple = (Tuple)value;
						// Items are read by position, so the item schema must hold the name at
						// position 0 and the value at position 1, both as strings.
						String attributeName = attributeTuple.getString(0);
						if(attributeNamesFound.contains(attributeName))
						{
							throw new Exception(String.format("Multiple instances of attribute '%s' found for element '%s'",
																					attributeName,
																					getXMLElementName()));
						}
						attributeNamesFound.add(attributeName);
						// Values are escaped but names are written as they are.
						sb.append(String.format(" %s=\"%s\"",
												 attributeName,
												 escapeXML(attributeTuple.getString(1))));
					}
				}

				// See if any of the fields of the tuple are listed as attribute
				if(hasAttributeTupleFieldNames())
				{
					String prefix = Util.join(".",
											  this.fieldNameStack.toArray()) + ".";

					for(Field field : schema.getFields())
					{
						String attributeName =  field.getName();
						String fullyQualifiedFieldName = prefix + attributeName;
						if(!tuple.isNull(field) &&
							this.attributeTupleFieldNames.contains(fullyQualifiedFieldName))
						{
							if(attributeNamesFound.contains(attributeName))
							{
								throw new Exception(String.format("Multiple instances of attribute '%s' found for element '%s'",
																attributeName,
																getXMLElementName()));
							}
							attributeNamesFound.add(attributeName);
							String value = null;
							try
							{
								// Timestamps use the date/time format, so they parse back
								value = field.getDataType() == DataType.TIMESTAMP ? formatTimestamp((Timestamp)tuple.getField(field)) :
																					"" + tuple.getField(field);
								sb.append(String.format(" %s=\"%s\"",
														 attributeName,
														 escapeXML(value)));
							}
							catch(Exception e)
							{
								// Skip fields whose value can't be read
							}

						}
					}
				}
			}
			catch(Exception e)
			{
				logger.error(String.format("Error getting attribute value(s) from tuple field %s: %s",
																					tag,
																					e.getMessage()),
								e);
				return(null);
			}
			// An empty result becomes null, so callers can skip appending.
			return(sb.length() > 0 ? sb.toString() : null);
		}
		else
		{
			return(null);
		}
	}

	/**
	 * The dotted path of the element being written, such as "Top.Full", for error messages.
	 */
	private String getXMLElementName()
	{
		return(Util.join(".",
						this.fieldNameStack.toArray()));
	}

	/**
	 * These fields carry text and attributes rather than child elements. The attribute list field
	 * counts only while attributes are on; otherwise it is written as an ordinary child list.
	 */
	private boolean isElementValueOrAttributeValuesField(Field field)
	{
		String fieldName = field.getName();
		return((!Util.isEmpty(this.elementValueFieldName) && fieldName.equals(this.elementValueFieldName)) ||
				(this.attributeValuesSupported &&
				 !Util.isEmpty(this.attributeValuesFieldName) &&
				 fieldName.equals(this.attributeValuesFieldName)));
	}

	/**
	 * Replaces the five characters that XML predefines entities for and copies every other
	 * character as is. "You & me" becomes "You &amp; me". Input that Util.isEmpty counts as empty
	 * is returned unchanged.
	 */
	public static String escapeXML(String s)
	{
		if(Util.isEmpty(s))
		{
			return(s);
		}

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch(c)
			{
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				default:
					sb.append(c);
			}
		}

		return(sb.toString());
	}

	/**
	 * A hand-run harness. Each block is guarded by a local flag and returns when it finishes. Only
	 * the namespace-building block has its flag set, so it is the one that runs. Exceptions are
	 * printed rather than rethrown.
	 */
	public static void main(String[] args)
	{
		try
		{
			boolean testInvoke = false;
			if(testInvoke)
			{
				// Off by default. When on, it calls the main method of the named class through
				// reflection and returns.
				Class<?> c = Class.forName("com.melnodor.sb.operator.xmltuple.Tuple2XML");
				Method m = c.getMethod("main", new Class[] {String[].class});
				m.invoke(null,  new Object[] { args });
				return;
			}

			Logger logger = LoggerFactory.getLogger(XMLTupleConverter.class);
			Operator.setLogLevel(logger, Operator.LogLevel.INFO);

			String dateTimeFormat = "yyyyMMdd";

			/***********************************************************************************

			Namespace-prefixed element names, matched first with ':' and then with '_'
			as the namespace field separator.

			***********************************************************************************/
			boolean testSB_25962 = false;
			if(testSB_25962)
			{
				// The field names carry quotes and a ':' so that they equal the names getTag
				// produces with ':' as the separator. Elements such as SpeedEventTime that have no
				// field are discarded.
				Schema schema = new Schema(null,
											new Field("#\"ns0:ActivityInput\"",
												CompleteDataType.forTuple(new Schema(null,
													new Field("#\"ns1:Body\"",
														CompleteDataType.forTuple(new Schema(null,
															new Field("BikeSpeed",
																CompleteDataType.forTuple(new Schema(null,
																	new Field("DataPageNumber",
																				CompleteDataType.forInt()),
																	new Field("DataPageDesc",
																				CompleteDataType.forInt())))))))))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");
				String payload = "<?xml version = \"1.0\" encoding = \"UTF-8\"?>" +
									"<ns0:ActivityInput xmlns:ns0 = \"http://jms.example/namespaces/tnt/plugins/jms\">" +
									"<ns1:Body xmlns:ns1 = \"http://jms.example/namespaces/tnt/plugins/jms\">" +
									"<BikeSpeed>" +
									"<DataPageNumber>11</DataPageNumber>" +
									"<DataPageDesc>1</DataPageDesc>" +
									"<SpeedEventTime>100</SpeedEventTime>" +
									"<TotalWheelRevolutionsSensor>100</TotalWheelRevolutionsSensor>" +
									"<TotalWheelRevolutionsCalc>100</TotalWheelRevolutionsCalc>" +
									"<SpeedCalc>10</SpeedCalc>" +
									"<TotalDistanceCalc>10</TotalDistanceCalc>" +
									"</BikeSpeed>" +
									"</ns1:Body>" +
									"</ns0:ActivityInput>";

				Tuple tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				xmlTupleConverter.logger.info(String.format("%s", tuple.toString(true).replaceAll(",", "\n")));

				// The second schema uses plain names such as "ns0_ActivityInput", which match once
				// the converter below maps prefixes with "_".
				schema = new Schema(null,
										new Field("ns0_ActivityInput",
											CompleteDataType.forTuple(new Schema(null,
												new Field("ns1_Body",
													CompleteDataType.forTuple(new Schema(null,
														new Field("BikeSpeed",
															CompleteDataType.forTuple(new Schema(null,
																new Field("DataPageNumber",
																			CompleteDataType.forInt()),
																new Field("DataPageDesc",
																			CompleteDataType.forInt())))))))))));
				xmlTupleConverter = new XMLTupleConverter(logger,
														  dateTimeFormat,
														  true,
														  true,
														  "null",
														  true,
														  "_",
														  null,
														  "_VALUE",
														  true,
														  "_ATTRIBUTES");

				payload = 	"<?xml version = \"1.0\" encoding = \"UTF-8\"?>" +
							"<ns0:ActivityInput xmlns:ns0 = \"http://jms.example/namespaces/tnt/plugins/jms\">" +
							"<ns1:Body xmlns:ns1 = \"http://jms.example/namespaces/tnt/plugins/jms\">" +
							"<BikeSpeed>" +
							"<DataPageNumber>11</DataPageNumber>" +
							"<DataPageDesc>1</DataPageDesc>" +
							"<SpeedEventTime>100</SpeedEventTime>" +
							"<TotalWheelRevolutionsSensor>100</TotalWheelRevolutionsSensor>" +
							"<TotalWheelRevolutionsCalc>100</TotalWheelRevolutionsCalc>" +
							"<SpeedCalc>10</SpeedCalc>" +
							"<TotalDistanceCalc>10</TotalDistanceCalc>" +
							"</BikeSpeed>" +
							"</ns1:Body>" +
							"</ns0:ActivityInput>";

				tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				xmlTupleConverter.logger.info(String.format("%s", tuple.toString(true)));

				return;
			}

			/***********************************************************************************

			Timestamp field populated from an attribute value.

			***********************************************************************************/
			boolean testSB_24572 = false;
			if(testSB_24572)
			{
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES",
																			null);

				// The attribute a fills a TIMESTAMP field through parseStringAsTimestamp with the
				// "yyyyMMdd" pattern, because Top has no attribute list field and the individual
				// mapping is used.
				Schema schema = new Schema(null,
											new Field("p",
												CompleteDataType.forTuple(new Schema(null,
													new Field("a",
																CompleteDataType.forTimestamp())))));

				String payload = "<p a=\"20071228\" />";

				Tuple tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				xmlTupleConverter.logger.info(String.format("%s", tuple.toString(true).replaceAll(",", "\n")));

				return;
			}

			/***********************************************************************************

			Test xmlns (namespace prefix and namespace URI) builder support

			***********************************************************************************/
			boolean doThisTest = true;
			if(doThisTest)
			{
				Schema schema = new Schema(null,
											new Field("Top",
												CompleteDataType.forTuple(new Schema(null,
													new Field("Full",
														CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
															new Field("_ATTRIBUTES",
																CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
																	new Field("Name",
																				CompleteDataType.forString()),
																	new Field("Value",
																				CompleteDataType.forString())))))))))))));

				// Neither path names a field of this schema, so here attributes come only from the
				// _ATTRIBUTES lists.
				Set<String> attributeFieldNames = new HashSet<String>(Arrays.asList("Top.s1",
																					"Top.Middle.s2"));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES",
																			attributeFieldNames,
																			"SB",
																			"http://sample.example/sample");

				Tuple tuple = schema.createTuple();
				Field topField = schema.getField("Top");
				Schema topSchema = topField.getSchema();
				Field fullField = topSchema.getField("Full");
				Schema fullSchema = fullField.getElementType().getSchema();

				Field attributesField = fullSchema.getField("_ATTRIBUTES");
				Schema attributesSchema = attributesField.getElementType().getSchema();

				Tuple subtuple = topSchema.createTuple();
				List<Tuple> fullTuples = new LinkedList<Tuple>();
				for(int i = 0; i < 2; i++)
				{
					Tuple fullTuple = fullSchema.createTuple();
					List<Tuple> attributetTuples = new LinkedList<Tuple>();
					for(int j = 0; j < 2; j++)
					{
						Tuple attributetTuple = attributesSchema.createTuple();
						attributetTuple.setString("Name", String.format("attname_%d_%d", i, j));
						attributetTuple.setString("Value", String.format("attvalue_%d_%d", i, j));
						attributetTuples.add(attributetTuple);
					}
					fullTuple.setList("_ATTRIBUTES", attributetTuples);
					fullTuples.add(fullTuple);
				}
				subtuple.setList("Full", fullTuples);
				tuple.setTuple("Top", subtuple);

				// Expected shape: <SB:Top xmlns:SB='...'>, then two SB:Full elements, each with
				// attributes attname_i_0 and attname_i_1 taken from its _ATTRIBUTES list and no
				// child elements, and then </SB:Top>.
				String s = xmlTupleConverter.buildXML(tuple, topField);
				System.out.println(String.format("Tuple: %s", tuple.toString(true)));
				System.out.println(String.format("XML: %s", s));

				return;
			}

			/***********************************************************************************

			FIXML document with a list of tuples nested in a list of tuples.

			***********************************************************************************/
			boolean testSB_23930 = false;
			if(testSB_23930)
			{
				// MktDataFull is a list of tuples whose Info field is itself a list of tuples.
				// With no _ATTRIBUTES field, the InfoID and InfoTyp attributes map to individual
				// fields.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field("Batch",
														CompleteDataType.forTuple(new Schema(null,
															new Field("MktDataFull",
																CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
																	new Field("Info",
																		CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
																			new Field("InfoID",
																						CompleteDataType.forString()),
																			new Field("InfoTyp",
																						CompleteDataType.forString()))))))))))))))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
									"<FIXML s=\"20071228\" v=\"5.0\" xr=\"003001-1\">" +
									"<Batch>" +
									"<MktDataFull ><Info InfoID=\"202.060000\" InfoTyp=\"104\"/><Info InfoID=\"1.000000\" InfoTyp=\"109\"/></MktDataFull>" +
									"</Batch>" +
									"</FIXML>";

				Tuple tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				xmlTupleConverter.logger.info(String.format("%s", tuple.toString(true).replaceAll(",", "\n")));

				return;
			}

			/***********************************************************************************

			FIXML attributes mapped to individual fields.

			***********************************************************************************/
			boolean testFIXML = false;
			if(testFIXML)
			{
				// Because _ATTRIBUTES exists, the attributes go to that list, and DTDVersion and
				// FIXVersion are not filled from them.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field("DTDVersion",
																CompleteDataType.forDouble()),
													new Field("FIXVersion",
																CompleteDataType.forDouble()),
													new Field("_ATTRIBUTES",
														CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
															new Field("Foo",
																		CompleteDataType.forString())))))))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "<FIXML DTDVersion=\"4.4\" FIXVersion=\"4.4\"/>";

				Tuple tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				xmlTupleConverter.logger.info(String.format("%s", tuple.toString(true).replaceAll(",", "\n")));

				return;
			}

			/***********************************************************************************

			Malformed XML must make populateTuple throw a parse error.

			***********************************************************************************/
			boolean testFIXMLInvalid1 = false;
			if(testFIXMLInvalid1)
			{
				// Text after the root must make parsing fail with a message starting "Error
				// populating tuple: ParseError at". Any other exception is rethrown, and no
				// exception at all raises a RuntimeException.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field("DTDVersion",
																CompleteDataType.forDouble()),
													new Field("FIXVersion",
																CompleteDataType.forDouble())))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "<FIXML DTDVersion=\"4.4\" FIXVersion=\"4.4\"></FIXML>aaa";

				Tuple tuple = schema.createTuple();

				try {
					xmlTupleConverter.populateTuple(payload,
						tuple,
						null,
						0);
				} catch(StreamBaseException ex) {
					String errorMsg = ex.getMessage();
					if(!errorMsg.startsWith("Error populating tuple: ParseError at")) {
						throw ex;
					}
					return;
				}

				throw new RuntimeException("Invalid XML should throw exception");
			}

			boolean testFIXMLInvalid2 = false;
			if(testFIXMLInvalid2)
			{
				// Same check, with an end tag that does not match its start tag.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field("DTDVersion",
																CompleteDataType.forDouble()),
													new Field("FIXVersion",
																CompleteDataType.forDouble())))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "<FIXML DTDVersion=\"4.4\" FIXVersion=\"4.4\"><FIXMLMessage>....</FFFFFMessage></FIXML>";

				Tuple tuple = schema.createTuple();

				try {
					xmlTupleConverter.populateTuple(payload,
						tuple,
						null,
						0);
				} catch(StreamBaseException ex) {
					String errorMsg = ex.getMessage();
					if(!errorMsg.startsWith("Error populating tuple: ParseError at")) {
						throw ex;
					}
					return;
				}

				throw new RuntimeException("Invalid XML should throw exception");
			}

			boolean testFIXMLInvalid3 = false;
			if(testFIXMLInvalid3)
			{
				// Same check, with a document that starts with text instead of an element.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field("DTDVersion",
																CompleteDataType.forDouble()),
													new Field("FIXVersion",
																CompleteDataType.forDouble())))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "FIXML DTDVersion=\"4.4\" FIXVersion=\"4.4\"><FIXMLMessage>....</FIXMLMessage></FIXML>";

				Tuple tuple = schema.createTuple();

				try {
					xmlTupleConverter.populateTuple(payload,
						tuple,
						null,
						0);
				} catch(StreamBaseException ex) {
					String errorMsg = ex.getMessage();
					if(!errorMsg.startsWith("Error populating tuple: ParseError at")) {
						throw ex;
					}
					return;
				}

				throw new RuntimeException("Invalid XML should throw exception");
			}

			boolean testFIXMLValid = false;
			if(testFIXMLValid)
			{
				String dtdVersionField = "DTDVersion";
				String fixVersionField = "FIXVersion";
				// With no _ATTRIBUTES field, the attributes fill the DOUBLE fields directly, and
				// the block checks that 4.4 and 1.2 arrive.
				Schema schema = new Schema(null,
											new Field("FIXML",
												CompleteDataType.forTuple(new Schema(null,
													new Field(dtdVersionField,
																CompleteDataType.forDouble()),
													new Field(fixVersionField,
																CompleteDataType.forDouble())))));
				XMLTupleConverter xmlTupleConverter = new XMLTupleConverter(logger,
																			dateTimeFormat,
																			true,
																			true,
																			"null",
																			true,
																			":",
																			null,
																			"_VALUE",
																			true,
																			"_ATTRIBUTES");

				String payload = "<FIXML DTDVersion=\"4.4\" FIXVersion=\"1.2\"></FIXML>";

				Tuple tuple = schema.createTuple();

				xmlTupleConverter.populateTuple(payload,
												tuple,
												null,
												0);

				Tuple fixmlTuple = tuple.getAllocatedTuple("FIXML");

				if(!fixmlTuple.isNull(dtdVersionField))
				{
					double dtdVersion = fixmlTuple.getDouble(dtdVersionField);
					if(dtdVersion != 4.4)
					{
						throw new RuntimeException("DTDVersion field value is not correct");
					}

					if(!fixmlTuple.isNull(fixVersionField))
					{
						double fixVersion = fixmlTuple.getDouble(fixVersionField);
						if(fixVersion != 1.2)
						{
							throw new RuntimeException("FIXVersion field value is not correct");
						}
					}
					else
					{
						throw new RuntimeException("Output tuple does not contain value of FIXVersion field");
					}
				}
				else
				{
					throw new RuntimeException("Output tuple does not contain value of DTDVersion field");
				}

				return;
			}

			boolean testSchema = false;
			if(testSchema)
			{
				// The two-argument constructor turns attributes off. With the simple schema
				// chosen, "You &amp; me" arrives in s as "You & me", joined from the parser's text
				// events.
				Schema schema = new Schema(null,
											new Field("FXTRADE",
												CompleteDataType.forTuple(new Schema(null,
													new Field("MyBool",
																CompleteDataType.forBoolean()),
													new Field("MyDate",
																CompleteDataType.forTimestamp()),
													new Field("MyQuoteList",
														CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
															new Field("MyID",
																		CompleteDataType.forString()),
															new Field("MyPrice",
																		CompleteDataType.forDouble()),
															new Field("MySize",
																		CompleteDataType.forLong()))))),
													new Field("MyBoolList",
																CompleteDataType.forList(CompleteDataType.forBoolean())),
													new Field("MyTupleList",
														CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
															new Field("MyQuoteList",
																CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
																	new Field("MyID",
																				CompleteDataType.forString()),
																	new Field("MyPrice",
																				CompleteDataType.forDouble()),
																	new Field("MySize",
																				CompleteDataType.forLong()))))),
															new Field("MyBoolList",
																		CompleteDataType.forList(CompleteDataType.forBoolean())))))),
													new Field("MyIntList",
																CompleteDataType.forList(CompleteDataType.forInt())),
													new Field("MyLongList",
																CompleteDataType.forList(CompleteDataType.forLong()))))));

				Schema simpleSchema = new Schema(null,
													new Field("t",
														CompleteDataType.forTuple(new Schema(null,
															new Field("s",
																		CompleteDataType.forString())))));


				XMLTupleConverter test = new XMLTupleConverter(logger, dateTimeFormat);
				String payload = "<FXTRADE>\n<MyBool>true</MyBool>\n<MyBool>false</MyBool>\n<MyDate>2009x1113</MyDate>\n<MyDate></MyDate>\n<MyDate>20091113</MyDate>\n<MyQuoteList>\n<MyID>Quote 1</MyID>\n<MyPrice>1.23</MyPrice>\n<MySize>456</MySize>\n</MyQuoteList>\n<MyQuoteList>\n<MyID>Quote 2</MyID>\n<MyPrice><x/></MyPrice>\n<MySize>567</MySize>\n</MyQuoteList>\n<MyTupleList>\n<MyQuoteList>\n<MyID>Quote 1</MyID>\n<MyPrice>1.23</MyPrice>\n<MySize>456</MySize>\n</MyQuoteList>\n<MyBoolList>true</MyBoolList>\n<MyBoolList>false</MyBoolList>\n<MyBoolList>true</MyBoolList>\n<MyBoolList>truex</MyBoolList>\n<MyQuoteList>\n<MyID>Quote 2</MyID>\n<MyPrice>1.23</MyPrice>\n<MySize>456</MySize>\n</MyQuoteList>\n<MyBoolList>false</MyBoolList>\n</MyTupleList>\n<MyTupleList>\n<MyQuoteList>\n<MyID>Quote 1</MyID>\n<MyPrice>1.23</MyPrice>\n<MySize>456</MySize>\n</MyQuoteList>\n<MyBoolList>true</MyBoolList>\n<MyBoolList>false</MyBoolList>\n</MyTupleList>\n<MyIntList>123</MyIntList>\n<MyIntList>456</MyIntList>\n<MyIntList>789</MyIntList>\n<MyIntList>1011x</MyIntList>\n<MyLongList>1234</MyLongList>\n<MyLongList>5678</MyLongList>\n<MyLongList>9012</MyLongList>\n<MyLongList>3456x</MyLongList>\n</FXTRADE>";

				String simplePayload = "<t><s>You &amp; me</s></t>";

				boolean useSimpleSchema = true;
				Tuple tuple = useSimpleSchema ? simpleSchema.createTuple() : schema.createTuple();

				test.populateTuple(useSimpleSchema ? simplePayload : payload,
									tuple,
									null,
									0);

				test.logger.info(String.format("%s", tuple.toString(true).replaceAll(",", "\n")));
				return;
			}


		}
		catch(Exception e)
		{
			// Failures from any block are printed and main returns normally.
			e.printStackTrace();
		}
	}
}
