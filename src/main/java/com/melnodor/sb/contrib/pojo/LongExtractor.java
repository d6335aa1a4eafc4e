/*
 * Reads a long column from a Tuple at the inherited index, and casts an already-read value to
 * Long.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class LongExtractor extends Extractor<Long> {
    public Long apply2(Tuple t) throws TupleException {
      return t.getLong(index);
    }

    public <C> Long convert(C o) {
      return (Long)o;
    }
  }
