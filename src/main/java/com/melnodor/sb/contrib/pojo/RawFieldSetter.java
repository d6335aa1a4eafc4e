/*
 * Writes a converted value into an object through a setter, choosing at construction how null
 * input is handled. Reference fields get a NullableFieldSetter that writes null as null; primitive
 * fields get none, and null input is skipped.
 */
package com.melnodor.sb.contrib.pojo;

import java.util.function.BiConsumer;

class RawFieldSetter<C, InType, OutType> extends Setters<InType, C> {

    private NullableFieldSetter<C, InType, OutType> nullsetter;
    private BiConsumer<C, OutType> setter;
    private final Converter<InType, OutType> converter;

    public RawFieldSetter(Converter<InType, OutType> conv, BiConsumer<C, OutType> nullablesetter, BiConsumer<C,OutType> setter) {
      // When a nullable setter is given, every write goes through it and the plain setter is never
      // called.
      this.nullsetter = nullablesetter == null ? null : new NullableFieldSetter<>(conv, nullablesetter );
      this.setter = setter;
      this.converter = conv;
    }

    public static <C, InType, OutType> RawFieldSetter<C, InType, OutType> reflected(Converter<InType, OutType> conv, FieldType<C> f, BiConsumer<C, OutType> setter) {
      Class<?> clz = f.getBase();
      f.ensureAccessable();
      // A primitive field cannot hold null, so no nullable setter is made.
      if (clz.isPrimitive())
        return new RawFieldSetter<>(conv, null, setter);
      return new RawFieldSetter<>(conv,  f.getSetter(), setter);
    }

    @Override
    public void set(InType value, C obj) throws IllegalArgumentException, IllegalAccessException {
      // For a primitive int field, a null input skips the write and the field keeps whatever value
      // it already had.
      if (nullsetter != null) nullsetter.set(value, obj);
      else if (value != null)
        setter.accept(obj, converter.convert(value));
    }

  }
