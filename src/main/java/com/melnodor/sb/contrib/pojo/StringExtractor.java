/*
 * Reads a string column from a Tuple at the inherited index, and casts an already-read value to
 * String.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class StringExtractor extends Extractor<String> {

    public String apply2(Tuple t) throws TupleException {
      return t.getString(index);
    }

    public <C> String convert(C o) {
      return (String)o;
    }
  }
