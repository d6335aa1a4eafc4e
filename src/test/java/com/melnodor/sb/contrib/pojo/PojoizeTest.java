/*
 * Checks the converters that turn a tuple into an object. The default converter from
 * PojoizerFactory fills private fields, BeanPojoize calls setters, and LazyPojoize builds a
 * converter for each incoming schema. Also covered are updates driven by DiffTuple and the Wrap
 * helpers for checked exceptions. Input tuples are produced by parsing XML with XMLTupleConverter,
 * so each test states its data as XML. Names match ignoring case, and fields without a partner on
 * the other side are left alone.
 */
package com.melnodor.sb.contrib.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

public class PojoizeTest {

    public static class Inner {
        private int k;
    }

    /**
     * Private fields without accessors. qty and name start at -1 and "none", so tests can tell an
     * untouched field from one that was set, even to null.
     */
    public static class Order {
        private long id;
        private int qty = -1;
        private boolean paid;
        private Date when;
        private String name = "none";
        private double price;
        private float rate;
        private Inner inner;
        private List<Integer> vals;
        private List<Inner> items;
        private List<Boolean> flags;
    }

    /**
     * getTotal has no setter, so the schema field total has nowhere to go. setName returns this, a
     * fluent setter BeanPojoize still uses.
     */
    public static class Bean {
        private int qty;
        private String name;

        public int getQty() { return qty; }
        public int getTotal() { return qty; }
        public void setQty(int qty) { this.qty = qty; }
        public Bean setName(String name) { this.name = name; return this; }
    }

    private static Field field(String name, CompleteDataType type) {
        return new Field(name, type);
    }

    private static Schema inner() {
        return new Schema(null, field("k", CompleteDataType.forInt()));
    }

    /** The order schema: field names differ in case from the class, and "extra" has no match. */
    private static Schema orderSchema() {
        // ID and Name differ in case from id and name, rate is a double feeding a float field, and
        // extra has no matching field.
        return new Schema(null, field("ID", CompleteDataType.forLong()), field("qty", CompleteDataType.forInt()),
                field("paid", CompleteDataType.forBoolean()), field("when", CompleteDataType.forTimestamp()),
                field("Name", CompleteDataType.forString()), field("price", CompleteDataType.forDouble()),
                field("rate", CompleteDataType.forDouble()), field("inner", CompleteDataType.forTuple(inner())),
                field("vals", CompleteDataType.forList(CompleteDataType.forInt())),
                field("items", CompleteDataType.forList(CompleteDataType.forTuple(inner()))),
                field("flags", CompleteDataType.forList(CompleteDataType.forBoolean())),
                field("extra", CompleteDataType.forString()));
    }

    /** Reads the order from XML, as an adapter would hand it over. */
    private static Tuple order(Schema schema, String fields) throws Exception {
        Tuple t = new Schema(null, field("order", CompleteDataType.forTuple(schema))).createTuple();
        // The tuple is wrapped in a field named order so that it matches the root element.
        new XMLTupleConverter(LoggerFactory.getLogger(PojoizeTest.class), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", false, true, "null",
                false, ":", null, null, false, null).populateTuple("<order>" + fields + "</order>", t, null, 0);
        return t.getTuple(0);
    }

    private static final String FULL = "<ID>5</ID><qty>3</qty><paid>true</paid><when>2024-01-02T00:00:00.000Z</when>"
            + "<Name>n</Name><price>2.5</price><rate>0.5</rate><inner><k>1</k></inner><vals>1</vals><vals>2</vals>"
            + "<items><k>7</k></items><items><k>8</k></items><flags>true</flags><flags>false</flags><extra>x</extra>";

    @Test
    public void pojoizeFillsPrivateFieldsOfEachType() throws Exception {
        // Covers long, int, boolean, timestamp to Date, string, double, double to float, a nested
        // tuple to Inner, and lists of scalars and of tuples.
        Order o = new PojoizerFactory().get(Order.class, orderSchema()).apply(order(orderSchema(), FULL));
        assertEquals(5L, o.id);
        assertEquals(3, o.qty);
        assertTrue(o.paid);
        assertEquals(Instant.parse("2024-01-02T00:00:00Z").toEpochMilli(), o.when.getTime());
        assertEquals("n", o.name);
        assertEquals(2.5, o.price);
        assertEquals(0.5f, o.rate);
        assertEquals(1, o.inner.k);
        assertEquals(Arrays.asList(1, 2), o.vals);
        assertEquals(7, o.items.get(0).k);
        assertEquals(8, o.items.get(1).k);
        assertEquals(Arrays.asList(true, false), o.flags);
    }

    @Test
    public void beanPojoizeUsesSettersIncludingFluentOnes() throws Exception {
        PojoizerFactory factory = new PojoizerFactory();
        // Swapping the builder makes the factory return a BeanPojoize. Qty reaches setQty despite
        // the case.
        factory.setBuilder(new BeanPojoize.Builder());
        Schema s = new Schema(null, field("Qty", CompleteDataType.forInt()), field("name", CompleteDataType.forString()),
                field("total", CompleteDataType.forInt()));
        Bean b = factory.get(Bean.class, s).apply(order(s, "<Qty>4</Qty><name>bean</name>"));
        assertEquals(4, b.qty);
        assertEquals("bean", b.name);
        // A BeanPojoize can also be built directly from a supplier and a schema.
        assertEquals("x", new BeanPojoize<>(Bean::new, s).apply(order(s, "<name>x</name>")).name);
    }

    @Test
    public void lazyPojoizeRebuildsForANewSchema() throws Exception {
        Schema byName = new Schema(null, field("name", CompleteDataType.forString()));
        Schema byQty = new Schema(null, field("qty", CompleteDataType.forInt()));
        LazyPojoize<Order> lazy = new LazyPojoize<>(Order.class, new PojoizerFactory());
        // The second tuple has a different schema, and the same instance still converts it.
        assertEquals("a", lazy.apply(order(byName, "<name>a</name>")).name);
        assertEquals(9, lazy.apply(order(byQty, "<qty>9</qty>")).qty);
        // A supplier with a null factory works too.
        assertEquals("b", new LazyPojoize<Order>(Order::new, null).apply(order(byName, "<name>b</name>")).name);
    }

    @Test
    public void factoryReusesOneConverterPerClassAndSchema() {
        PojoizerFactory factory = new PojoizerFactory();
        BasicPojoize<Order> p = factory.get(Order.class, orderSchema());
        // orderSchema() builds a new but equal schema on each call, yet the same converter comes
        // back, so the cache compares schemas by value. Another schema or another factory yields a
        // different converter.
        assertSame(p, factory.get(Order.class, orderSchema()));
        assertNotSame(p, factory.get(Order.class, inner()));
        assertNotSame(p, new PojoizerFactory().get(Order.class, orderSchema()));
    }

    @Test
    public void applyDiffTupleUpdatesOnlyTheChangedFields() throws Exception {
        Schema s = orderSchema();
        BasicPojoize<Order> p = new PojoizerFactory().get(Order.class, s);
        Order old = new Order();
        old.name = "old";
        Tuple t = order(s, "<qty>2</qty><Name>new</Name>");
        // Only the listed qty field is copied, and Name is ignored though the tuple holds "new".
        // The target object itself is returned.
        assertSame(old, p.apply(new DiffTuple(t, Arrays.asList(s.getField("qty"))), old));
        assertEquals(2, old.qty);
        assertEquals("old", old.name);
        // An empty list copies nothing, so qty stays 2 rather than 5.
        p.apply(new DiffTuple(order(s, "<qty>5</qty>"), Collections.emptyList()), old);
        assertEquals(2, old.qty);
        // A null list copies every field, and a null target makes a new object.
        p.apply(new DiffTuple(t, null), old);
        assertEquals("new", old.name);
        assertEquals("new", p.apply(new DiffTuple(t, null), null).name);
        // asSimple gives a plain tuple-to-object function.
        assertEquals(2, p.asSimple().apply(t).qty);
    }

    @Test
    public void wrapCheckedRethrowsCheckedExceptions() {
        // The casts pick the checked overload for each functional type. Each wrapper must rethrow
        // the checked IOException unchanged, from Function, Consumer, BiConsumer and Supplier.
        Function<String, Integer> parse = Wrap.checked((Wrap.ThrowingFunc<String, Integer>) s -> {
            if (s.isEmpty()) throw new IOException("empty");
            return Integer.parseInt(s);
        });
        assertEquals(12, parse.apply("12"));
        assertThrows(IOException.class, () -> parse.apply(""));
        List<String> seen = new ArrayList<>();
        Consumer<String> add = Wrap.checked((Wrap.ThrowingConsumer<String>) seen::add);
        add.accept("a");
        assertEquals(Arrays.asList("a"), seen);
        BiConsumer<String, String> fail = Wrap.checked((a, b) -> { throw new IOException(a + b); });
        assertThrows(IOException.class, () -> fail.accept("a", "b"));
        assertThrows(IOException.class, () -> Wrap.checked(() -> { throw new IOException(); }).get());
    }

    @Test
    public void nullsNarrowingAndWrongDestinationTypes() throws Exception {
        Schema s = new Schema(null, field("qty", CompleteDataType.forLong()), field("rate", CompleteDataType.forDouble()),
                field("name", CompleteDataType.forString()), field("when", CompleteDataType.forString()),
                field("inner", CompleteDataType.forTuple(inner())));
        BasicPojoize<Order> p = new PojoizerFactory().get(Order.class, s);
        // 4294967297 is 2^32 + 1, so narrowing it to int keeps 1, and 0.1 narrows to 0.1f. name,
        // absent from the XML, is null and overwrites "none". when, a string x for a Date field,
        // ends up null, and so does inner.
        Order o = p.apply(order(s, "<qty>4294967297</qty><rate>0.1</rate><when>x</when>"));
        assertEquals(1, o.qty);
        assertEquals(0.1f, o.rate);
        assertNull(o.name);
        assertNull(o.when);
        assertNull(o.inner);
        // With every field null, the primitive qty keeps its default -1 instead of being set.
        assertEquals(-1, p.apply(order(s, "")).qty);
    }
}
