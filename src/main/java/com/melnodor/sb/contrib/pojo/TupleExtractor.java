/*
 * Reads a nested tuple from a Tuple at the inherited index, and casts an already-read value to
 * Tuple.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class TupleExtractor extends Extractor<Tuple> {

    public Tuple apply2(Tuple t) throws TupleException {
      return t.getTuple(index);
    }

   public <C> Tuple convert(C o) {
      return (Tuple) o;
    }

  }
