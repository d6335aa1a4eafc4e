package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class BoolExtractor extends Extractor<Long> {

    @Override
    public Long apply2(Tuple t) throws TupleException {
        // true maps to 1 and false maps to 0.
        return t.getBoolean(index)?1l:0;
    }

    @Override
    public <C> Long convert(C o) {
        // Used for list elements. The element must be a Boolean, compared by value.
        return ((Boolean)o) ? 1l:0l;
    }

}
