/*
 * Converts a nested Tuple into an object of the destination field's type, using one pojoizer
 * fetched from the factory at construction and reused for every call.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

class PojoConverter<C> implements Converter<Tuple, C> {

    private BasicPojoize<C> p;

    public PojoConverter(FieldType<C> destType, Schema s, PojoizerFactory fact) {
      p = fact.get(destType.getBase(), s);
    }

    public C convert(Tuple f) {
      return p.apply(f);
    }
  }
