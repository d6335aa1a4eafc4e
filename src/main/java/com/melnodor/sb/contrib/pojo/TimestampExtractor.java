/*
 * Reads a timestamp column and returns the Long from Timestamp.toMsecs, so timestamps are handled
 * as longs; convert applies the same to an already-read Timestamp.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class TimestampExtractor extends Extractor<Long> {
    @Override
    public Long apply2(Tuple t) throws TupleException {
      return t.getTimestamp(index).toMsecs();
    }

    @Override
    public <C> Long convert(C o) {
      return ((Timestamp)o).toMsecs();
    }
  }
