/*
 * Drives XMLTupleConverter in both directions: populateTuple parses an XML string into a tuple
 * whose single field is named after the root element, and buildXML writes a tuple field back as
 * XML. Each test builds a one-field schema and checks either parsed values or exact output
 * strings. It lets the converter helper set the options it varies: namespace use, the separator
 * joining prefix and name, name replacements, attribute fields, and the namespace variable and
 * URI. Fixed options include the timestamp pattern, the "null" text for null values, and the
 * reserved names _VALUE for element text and _ATTRIBUTES for a name-value list of attributes. The
 * static helpers for escaping, BOM removal and schema checks are tested on their own.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventFactory;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLTupleConverterTest {
	private static final Logger LOG = LoggerFactory.getLogger(XMLTupleConverterTest.class);
	/**
	 * Pattern ending in Z: output offsets print as +0000, while input also accepts a literal Z, as
	 * the tests below show.
	 */
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private static XMLTupleConverter converter(boolean useNamespaces, String separator, Map<String, String> replacements,
			Set<String> attributeFields, String namespaceVariable, String namespaceURI) {
		return new XMLTupleConverter(LOG, ISO, false, true, "null", useNamespaces, separator, replacements,
				"_VALUE", true, "_ATTRIBUTES", attributeFields, namespaceVariable, namespaceURI);
	}

	private static XMLTupleConverter converter() {
		return converter(false, ":", null, null, "", "");
	}

	private static Field field(String name, CompleteDataType type) {
		return new Field(name, type);
	}

	private static CompleteDataType tupleOf(Field... fields) {
		return CompleteDataType.forTuple(new Schema(null, fields));
	}

	private static CompleteDataType listOf(CompleteDataType element) {
		return CompleteDataType.forList(element);
	}

	/** Reads xml into a new tuple with one field of the given type and returns that field's value. */
	private static Tuple read(XMLTupleConverter c, String name, CompleteDataType type, String xml) throws Exception {
		// Each caller names the field after the root element, for example "Order" for <Order>. The
		// value is read with getTuple, so type must be a tuple type.
		Tuple t = new Schema(null, field(name, type)).createTuple();
		// No operator is passed here; the last test passes one to resolve a capture field.
		c.populateTuple(xml, t, null, 0);
		return t.getTuple(0);
	}

	private static long msecs(String instant) {
		return Instant.parse(instant).toEpochMilli();
	}

	@Test
	public void populateTuple() throws Exception {
		CompleteDataType order = tupleOf(field("id", CompleteDataType.forInt()), field("name", CompleteDataType.forString()),
				field("when", CompleteDataType.forTimestamp()), field("vals", listOf(CompleteDataType.forLong())),
				field("items", listOf(tupleOf(field("k", CompleteDataType.forString())))),
				field("inner", tupleOf(field("x", CompleteDataType.forDouble()), field("ok", CompleteDataType.forBoolean()))));
		// The prolog and comment are skipped and &amp; is decoded. Repeated <vals> and <items>
		// elements collect into lists, and <unknown> with its whole subtree is ignored because no
		// field matches it.
		Tuple o = read(converter(), "Order", order, "<?xml version=\"1.0\"?><!-- c --><Order><id>7</id><name>A &amp; B</name>"
				+ "<when>2024-01-02T03:04:05.250Z</when><vals>1</vals><vals>2</vals><items><k>a</k></items><items><k>b</k></items>"
				+ "<unknown><deep>1</deep></unknown><inner><x>1.5</x><ok>true</ok></inner></Order>");
		assertEquals(7, o.getInt(0));
		assertEquals("A & B", o.getString(1));
		assertEquals(msecs("2024-01-02T03:04:05.250Z"), o.getTimestamp(2).toMsecs());
		assertEquals(Arrays.asList(1L, 2L), o.getList(3));
		List<Tuple> items = o.getList(4);
		assertEquals("a", items.get(0).getString(0));
		assertEquals("b", items.get(1).getString(0));
		assertEquals(1.5, o.getTuple(5).getDouble(0));
		assertTrue(o.getTuple(5).getBoolean(1));
	}

	@Test
	public void buildXML() throws Exception {
		CompleteDataType attrs = listOf(tupleOf(field("Name", CompleteDataType.forString()), field("Value", CompleteDataType.forString())));
		// _ATTRIBUTES holds name-value tuples written as attributes of Top, and _VALUE becomes
		// Top's text content, placed before any child element.
		Schema s = new Schema(null, field("Top", tupleOf(field("_ATTRIBUTES", attrs), field("_VALUE", CompleteDataType.forString()),
				field("s1", CompleteDataType.forString()), field("n", CompleteDataType.forInt()), field("empty", CompleteDataType.forInt()),
				field("txt", CompleteDataType.forString()), field("when", CompleteDataType.forTimestamp()),
				field("l", listOf(CompleteDataType.forString())))));
		Tuple t = s.createTuple();
		Tuple top = t.getAllocatedTuple("Top");
		Tuple attr = top.getSchema().getField(0).getElementType().getSchema().createTuple();
		attr.setString("Name", "a");
		attr.setString("Value", "1\"2");
		top.setList("_ATTRIBUTES", Arrays.asList(attr));
		top.setString("_VALUE", "text");
		top.setString("s1", "v");
		top.setField("n", 5);
		top.setString("txt", "<&'>");
		top.setField("when", new Timestamp(new Date(msecs("2024-01-02T03:04:05.123Z"))));
		// The null second list element and the never-set field empty show how nulls are written.
		top.setList("l", Arrays.asList("x", null));

		// s1 and when are named by dotted path as attribute fields, so they are written as
		// attributes after the _ATTRIBUTES entries. With namespaces on, every element takes the SB
		// prefix and only the root declares it.
		XMLTupleConverter c = converter(true, ":", null, new HashSet<>(Arrays.asList("Top.s1", "Top.when")), "SB", "urn:sb");
		// The quote in an attribute becomes &quot;, and text escapes <, &, ' and >. The unset int
		// empty is omitted, and the null list element prints as the null text "null".
		assertEquals("<SB:Top xmlns:SB='urn:sb' a=\"1&quot;2\" s1=\"v\" when=\"2024-01-02T03:04:05.123+0000\">text<SB:n>5</SB:n>"
				+ "<SB:txt>&lt;&amp;&apos;&gt;</SB:txt><SB:l>x</SB:l><SB:l>null</SB:l></SB:Top>", c.buildXML(t, s.getField(0)));

		// Namespaces are off but a URI is given, so the root gets a default xmlns and no element
		// is prefixed. s1 and when become child elements again, and the null list element is
		// dropped.
		c = converter(false, ":", null, null, "", "urn:sb");
		c.setIncludeNullListValues(false);
		assertEquals("<Top xmlns='urn:sb' a=\"1&quot;2\">text<s1>v</s1><n>5</n><txt>&lt;&amp;&apos;&gt;</txt>"
				+ "<when>2024-01-02T03:04:05.123+0000</when><l>x</l></Top>", c.buildXML(t, s.getField(0)));
	}

	@Test
	public void listOfTuplesKeepsItsElementValueBothWays() throws Exception {
		Schema s = new Schema(null, field("r", tupleOf(field("item",
				listOf(tupleOf(field("_VALUE", CompleteDataType.forString()), field("k", CompleteDataType.forInt())))))));
		Tuple t = s.createTuple();
		// The first item has both text and a child, and the second has no k. Building from the
		// parsed tuple must reproduce the input exactly, so the null k is left out on output.
		String xml = "<r><item>hello<k>1</k></item><item>bye</item></r>";
		converter().populateTuple(xml, t, null, 0);
		assertEquals(xml, converter().buildXML(t, s.getField(0)));
	}

	@Test
	public void validateSchemaRefusesListsOfLists() throws Exception {
		Schema nested = new Schema(null, field("t", tupleOf(field("ll", listOf(listOf(CompleteDataType.forInt()))))));
		// The message names the leaf field ll, not its path t.ll. The last line shows a list of
		// tuples is allowed.
		TypecheckException e = assertThrows(TypecheckException.class, () -> XMLTupleConverter.validateSchema(nested));
		assertEquals("Field 'll' uses a nested list (list of lists)", e.getMessage());
		Operator op = new AdapterUtilTest.TestOperator();
		assertThrows(Operator.PropertyTypecheckException.class, () -> XMLTupleConverter.validateSchema(nested, "schema", op));
		XMLTupleConverter.validateSchema(new Schema(null, field("l", listOf(tupleOf(field("i", CompleteDataType.forInt()))))));
	}

	@Test
	public void escapeXMLRemoveUTF8BOMAndEventTypeNames() {
		// All five XML special characters are escaped; null passes through as null.
		assertEquals("&lt;a b=&apos;x&apos;&gt;&quot;&amp;&quot;", XMLTupleConverter.escapeXML("<a b='x'>\"&\""));
		assertNull(XMLTupleConverter.escapeXML(null));
		// Only a leading BOM is removed; input without one is returned as is.
		assertEquals("<a/>", XMLTupleConverter.removeUTF8BOM("\uFEFF<a/>"));
		assertEquals("<a/>", XMLTupleConverter.removeUTF8BOM("<a/>"));
		XMLEventFactory f = XMLEventFactory.newInstance();
		XMLTupleConverter c = converter();
		assertEquals("StartElement", c.getEventTypeName(f.createStartElement("", "", "a")));
		assertEquals("Characters", c.getEventTypeName(f.createCharacters("x")));
		// Event types the converter does not name, such as a comment, report Unknown.
		assertEquals("Unknown", c.getEventTypeName(f.createComment("x")));
	}

	@Test
	public void mainPrintsTheTupleAndItsXML() {
		// main prints to System.out, so output is captured in a buffer and the original stream is
		// restored in finally, even on failure.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			XMLTupleConverter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.startsWith("Tuple: "), printed);
		// The sample holds two Full elements, each with two generated attributes and no content,
		// inside a namespaced Top.
		assertTrue(printed.contains("XML: <SB:Top xmlns:SB='http://sample.example/sample'><SB:Full attname_0_0=\"attvalue_0_0\" "
				+ "attname_0_1=\"attvalue_0_1\"></SB:Full><SB:Full attname_1_0=\"attvalue_1_0\" attname_1_1=\"attvalue_1_1\">"
				+ "</SB:Full></SB:Top>"), printed);
	}

	@Test
	public void attributesAsFieldsAndAsNameValueList() throws Exception {
		CompleteDataType p = tupleOf(field("id", CompleteDataType.forInt()), field("when", CompleteDataType.forTimestamp()),
				field("bad", CompleteDataType.forInt()), field("c", CompleteDataType.forInt()));
		// Attributes fill fields of the same name and are parsed by the field type: id and when
		// convert, while bad cannot parse as int and stays null. other has no field and is ignored
		// without error.
		Tuple t = read(converter(), "p", p, "<p id=\"3\" when=\"2024-01-02T00:00:00.000Z\" bad=\"x\" other=\"y\"><c>1</c></p>");
		assertEquals(3, t.getInt(0));
		assertEquals(msecs("2024-01-02T00:00:00Z"), t.getTimestamp(1).toMsecs());
		assertTrue(t.isNull(2));
		assertEquals(1, t.getInt(3));

		CompleteDataType list = tupleOf(field("_ATTRIBUTES",
				listOf(tupleOf(field("n", CompleteDataType.forString()), field("v", CompleteDataType.forString())))));
		// With an _ATTRIBUTES list, each attribute becomes one element tuple in document order.
		// Its fields n and v receive the attribute name and value, though they are not called Name
		// and Value.
		List<Tuple> attrs = read(converter(), "p", list, "<p a=\"1\" b=\"2\"/>").getList(0);
		assertEquals("(n=a,v=1)", attrs.get(0).toString(true));
		assertEquals("(n=b,v=2)", attrs.get(1).toString(true));
	}

	@Test
	public void elementValue() throws Exception {
		CompleteDataType p = tupleOf(field("_VALUE", CompleteDataType.forString()), field("c", CompleteDataType.forInt()));
		// Text before the child goes to _VALUE. With no text, a string _VALUE is empty while an
		// int _VALUE stays null.
		assertEquals("text", read(converter(), "p", p, "<p>text<c>1</c></p>").getString(0));
		assertEquals("", read(converter(), "p", p, "<p><c>1</c></p>").getString(0));
		CompleteDataType number = tupleOf(field("_VALUE", CompleteDataType.forInt()));
		assertEquals(42, read(converter(), "p", number, "<p>42</p>").getInt(0));
		assertTrue(read(converter(), "p", number, "<p></p>").isNull(0));
	}

	@Test
	public void namespacesAndFieldNameReplacements() throws Exception {
		CompleteDataType r = tupleOf(field("ns0_v", listOf(CompleteDataType.forInt())));
		// With namespaces on and separator _, prefix and local name are joined as ns0_r and ns0_v;
		// with : the field names keep the colon.
		Tuple t = read(converter(true, "_", null, null, "", ""), "ns0_r", r,
				"<ns0:r xmlns:ns0=\"urn:x\"><ns0:v>1</ns0:v><ns0:v>2</ns0:v><ns0:v>3</ns0:v></ns0:r>");
		assertEquals(Arrays.asList(1, 2, 3), t.getList(0));
		assertEquals(Arrays.asList(1, 2, 3), read(converter(true, ":", null, null, "", ""), "ns0:r",
				tupleOf(field("ns0:v", listOf(CompleteDataType.forInt()))),
				"<ns0:r xmlns:ns0=\"urn:x\"><ns0:v>1</ns0:v><ns0:v>2</ns0:v><ns0:v>3</ns0:v></ns0:r>").getList(0));
		// Unprefixed v and ns1:v are different names and fill separate lists: 1 goes to v and 2 to
		// ns1_v.
		t = read(converter(true, "_", null, null, "", ""), "r", tupleOf(field("v", listOf(CompleteDataType.forInt())),
				field("ns1_v", listOf(CompleteDataType.forInt()))), "<r xmlns:ns1=\"urn:x\"><v>1</v><ns1:v>2</ns1:v></r>");
		assertEquals(Arrays.asList(1), t.getList(0));
		assertEquals(Arrays.asList(2), t.getList(1));
		// The unmatched p:skip subtree, including its own p:x, is skipped before p:v is read.
		assertEquals(5, read(converter(true, "_", null, null, "", ""), "p_msg", tupleOf(field("p_v", CompleteDataType.forInt())),
				"<p:msg xmlns:p=\"urn:p\"><p:skip><p:x>1</p:x></p:skip><p:v>5</p:v></p:msg>").getInt(0));

		CompleteDataType rec = tupleOf(field("an_attr", CompleteDataType.forString()), field("the_list", listOf(CompleteDataType.forInt())));
		// The replacement map turns - into _ in both element and attribute names before matching,
		// so my-rec, an-attr and the-list find their fields.
		t = read(converter(false, ":", Collections.singletonMap("-", "_"), null, "", ""), "my_rec", rec,
				"<my-rec an-attr=\"x\"><the-list>1</the-list><the-list>2</the-list></my-rec>");
		assertEquals("x", t.getString(0));
		assertEquals(Arrays.asList(1, 2), t.getList(1));
	}

	@Test
	public void listRules() throws Exception {
		CompleteDataType r = tupleOf(field("v", listOf(CompleteDataType.forInt())), field("b", CompleteDataType.forInt()));
		XMLTupleConverter c = converter();
		// NIL is now the null text. Of the five <v> entries, 1 and 2 parse and the rest yield the
		// two nulls shown.
		c.setNullValueRepresentation("NIL");
		String xml = "<r><v>1</v><v>NIL</v><v></v><v>x</v><v>2</v></r>";
		assertEquals(Arrays.asList(1, null, null, 2), read(c, "r", r, xml).getList(0));
		// Turning off null list values drops those nulls, leaving [1, 2].
		c.setIncludeNullListValues(false);
		assertEquals(Arrays.asList(1, 2), read(c, "r", r, xml).getList(0));

		// A b element between list entries does not split the list: all four v values join one
		// list.
		assertEquals(Arrays.asList(1, 2, 3, 4), read(c, "r", r, "<r><v>1</v><v>2</v><b>0</b><v>3</v><v>4</v></r>").getList(0));
	}

	@Test
	public void leadingBOMAndMalformedXML() throws Exception {
		CompleteDataType r = tupleOf(field("v", CompleteDataType.forInt()));
		// A leading BOM is removed before parsing.
		assertEquals(1, read(converter(), "r", r, "\uFEFF<r><v>1</v></r>").getInt(0));
		// Trailing text, a mismatched end tag and a missing opening < each fail with a ParseError
		// wrapped in StreamBaseException.
		for (String bad : Arrays.asList("<r><v>1</v></r>aaa", "<r><v>1</w></r>", "r><v>1</v></r>")) {
			StreamBaseException e = assertThrows(StreamBaseException.class, () -> read(converter(), "r", r, bad));
			assertTrue(e.getMessage().startsWith("Error populating tuple: ParseError at"), e.getMessage());
		}
	}

	@Test
	public void timestampsInUTC() throws Exception {
		CompleteDataType r = tupleOf(field("t", listOf(CompleteDataType.forTimestamp())));
		// Six and seven fraction digits and a +0000 offset are all accepted. The first two values
		// come out at .123 of a second, and .007 keeps its leading zeros.
		List<Timestamp> ts = read(converter(), "r", r, "<r><t>2024-01-02T03:04:05.123456Z</t><t>2024-01-02T03:04:05.1234567+0000</t>"
				+ "<t>2024-01-02T03:04:05.007Z</t></r>").getList(0);
		assertEquals(msecs("2024-01-02T03:04:05.123Z"), ts.get(0).toMsecs());
		assertEquals(msecs("2024-01-02T03:04:05.123Z"), ts.get(1).toMsecs());
		assertEquals(msecs("2024-01-02T03:04:05.007Z"), ts.get(2).toMsecs());
	}

	@Test
	public void captureSchemaComesFromTheOperator() throws Exception {
		// An anonymous subclass fills the inherited captureSchemas map in an instance initializer,
		// so capture type c1 resolves to a schema with int x.
		Operator op = new AdapterUtilTest.TestOperator() {
			{
				captureSchemas.put("c1", new Schema(null, field("x", CompleteDataType.forInt())));
			}
		};
		Schema s = new Schema(null, field("r", tupleOf(field("cap", new CompleteDataType.CaptureType("c1")))));
		Tuple t = s.createTuple();
		// The operator argument supplies the capture schemas, and the parsed capture value is read
		// back as a tuple.
		converter().populateTuple("<r><cap><x>4</x></cap></r>", t, op, 0);
		Tuple r = t.getTuple(0);
		assertEquals(4, r.getCapture(r.getSchema().getField(0)).getInt(0));
	}
}
