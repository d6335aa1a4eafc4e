package com.melnodor.sb.contrib.pojo;

import java.util.function.BiConsumer;

class NullableFieldSetter<C, InType, OutType> extends Setters<InType, C> {

    private final Converter<InType, OutType> converter;
    private final BiConsumer<C, OutType> setter;

    public NullableFieldSetter(Converter<InType, OutType> conv,
      BiConsumer<C,OutType> setter) {
      converter = conv;
      this.setter = setter;
    }

    @Override
    public void set(InType value, C obj) throws IllegalArgumentException, IllegalAccessException {
      // A null value is written as null, without conversion. Primitive fields never get here (see
      // RawFieldSetter.reflected).
      setter.accept(obj, value == null ? null : converter.convert(value));
    }
  }
