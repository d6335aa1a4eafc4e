/*
 * Defines nested schemas in code, fills one tuple from an XML string, then reads that same tuple
 * twice: once mapped onto the Order and Customer classes and once written back as XML, so filling
 * the tuple must come first.
 */
package com.melnodor.sb.example;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.contrib.pojo.PojoizerFactory;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Reads an order from XML into a tuple, turns the tuple into a plain Java object,
 * and writes the tuple back as XML.
 */
public class Example {
    public static class Customer {
        private String name;
        private String city;
    }

    /**
     * The field names and Java types match the order schema: id is a long, customer is a nested
     * tuple and prices is a list of doubles.
     */
    public static class Order {
        private long id;
        private Customer customer;
        private List<Double> prices;
    }

    public static void main(String[] args) throws Exception {
        Schema customer = new Schema(null, new Field("name", CompleteDataType.forString()),
                new Field("city", CompleteDataType.forString()));
        Schema order = new Schema(null, new Field("id", CompleteDataType.forLong()),
                new Field("customer", CompleteDataType.forTuple(customer)),
                new Field("prices", CompleteDataType.forList(CompleteDataType.forDouble())));
        // The message schema has one field, order, at index 0, which is why getTuple(0) below
        // reaches the order tuple.
        Schema message = new Schema(null, new Field("order", CompleteDataType.forTuple(order)));

        XMLTupleConverter converter = new XMLTupleConverter(LoggerFactory.getLogger(Example.class), "yyyy-MM-dd");
        Tuple tuple = message.createTuple();
        converter.populateTuple("<order><id>42</id><customer><name>Ada</name><city>London</city></customer>"
                + "<prices>9.5</prices><prices>12.25</prices></order>", tuple, null, 0);

        // getTuple throws NullValueException if the XML left the order field null.
        Order o = new PojoizerFactory().get(Order.class, order).apply(tuple.getTuple(0));
        System.out.printf("Order id=%d, customer=%s from %s, prices=%s%n", o.id, o.customer.name, o.customer.city, o.prices);
        System.out.println(converter.buildXML(tuple, message.getField("order")));
    }
}
