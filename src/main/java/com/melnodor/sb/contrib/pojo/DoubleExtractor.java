/*
 * Reads DOUBLE fields directly; for list elements convert only casts, so each element must already
 * be a Double.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class DoubleExtractor extends Extractor<Double> {

    @Override
    public Double apply2(Tuple t) throws TupleException {
        return t.getDouble(index);
    }

    @Override
    public <C> Double convert(C o) {
        return (Double)o;
    }

}
