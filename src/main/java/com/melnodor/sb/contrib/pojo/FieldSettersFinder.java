/*
 * Chooses a setter for each schema type purely by the destination field's declared class, wrapping
 * a Converter from the extracted value to that class. Integer-like schema types all arrive as
 * Long, so their lookups share one method and the Java type decides the conversion.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * A FieldSettersFinder retrieves setters into a POJO class of a given
 * type based on the {@link FieldType} of a configured POJO class.
 *
 */
public class FieldSettersFinder<T> extends BasicPojoize.SetterFinder<T> {

    @Override
    protected Optional<Setters<String, T>> getString(FieldType<T> f) {
        // isAssignableFrom also accepts supertypes, so a field declared as Object or CharSequence
        // takes strings too.
        if (f.getBase().isAssignableFrom(String.class)) {
            return Optional.of(new NullableFieldSetter<>(new IdentityConverter<>(), f.getSetter()));
        }
        return Optional.empty();
    }

    @Override
    protected String typeName(FieldType<T> f) {
        return f.getBase().getName();
    }

    @Override
    protected Optional<Setters<Long, T>> getLong(FieldType<T> f) {
        Class<T> c = f.getBase();
        // Boolean is tested first, so a field declared as Object, which accepts Boolean, receives
        // the boolean conversion even for LONG data.
        if (c.isAssignableFrom(boolean.class)||c.isAssignableFrom(Boolean.class)) {
           return Optional.of(RawFieldSetter.reflected(new Long2BoolConverter(),f,f.setBoolean()));
        }
        if (c.isAssignableFrom(long.class) || c.isAssignableFrom(Long.class)) {
            return Optional.of(RawFieldSetter.reflected(new IdentityConverter<>(), f, f.setLong()));
        } else if (c.isAssignableFrom(Date.class)) {
            return Optional.of(new NullableFieldSetter<>(new Long2DateConverter(), f.getSetter()));
        } else if (c.isAssignableFrom(int.class) || c.isAssignableFrom(Integer.class)) {
            return Optional.of(RawFieldSetter.reflected(new Long2IntConverter(),f,f.setInt()));
        } else {
           return Optional.empty();
        }
    }

    @Override
    protected Optional<Setters<Long, T>> getBool(FieldType<T> f) {
        // BOOL values reach here as 1 or 0 Longs from their extractor, so the Java type alone
        // picks the conversion and a BOOL can fill a long field.
        return getLong(f);
    }

    @Override
    protected Optional<Setters<Long, T>> getInt(FieldType<T> f) {
        return getLong(f);
    }

    @Override
    protected Optional<Setters<Long, T>> getTimestamp(FieldType<T> f) {
        return getLong(f);
    }

    @Override
    protected Optional<Setters<Double, T>> getDouble(FieldType<T> f) {
        if (f.getBase().isAssignableFrom(double.class) || f.getBase().isAssignableFrom(Double.class)) {
            return Optional.of(RawFieldSetter.reflected(new IdentityConverter<Double>(), f, f.setDouble()));
        } else if (f.getBase().isAssignableFrom(float.class)||f.getBase().isAssignableFrom(Float.class)) {
            return Optional.of(RawFieldSetter.reflected(new Double2FloatConverter(),f,f.setFloat()));
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected Optional<Setters<Tuple, T>> getTuple(FieldType<T> f, Schema s, PojoizerFactory pf) {
        // Never empty: any field type is accepted here, and the nested schema and factory go to
        // PojoConverter.
        return Optional.of(new NullableFieldSetter<>(new PojoConverter<>(f, s, pf), f.getSetter()));
    }

    @Override
    protected <C> Optional<FieldType<C>> subtype(FieldType<T> f) {
        // Yields the first type argument, such as Foo for List<Foo>, or empty for a raw type.
        return f.getParam();
    }

    @Override
    protected <C> Optional<Setters<List<C>, T>> getList(FieldType<T> f, BasicPojoize.Op<C, Box<T>> subsetter) {
        // Accepts List and its supertypes such as Collection; each element goes through the given
        // element Op.
        if (f.getBase().isAssignableFrom(List.class)) {
            return Optional.of(new NullableFieldSetter<>(new ListConverter<>(subsetter), f.getSetter()));
        } else {
            return Optional.empty();
        }
    }
    
}
