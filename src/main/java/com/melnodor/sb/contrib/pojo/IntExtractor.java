/*
 * Reads INT fields widened to Long so they share the long setters; list elements must be Integer
 * objects.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class IntExtractor extends Extractor<Long> {

    @Override
    public Long apply2(Tuple t) throws TupleException {
        return (long)t.getInt(index);
    }

    @Override
    public <C> Long convert(C o) {
        return ((Integer)o).longValue();
    }
    

}
