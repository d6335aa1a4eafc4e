/*
 * Reads LIST fields as the tuple returns them; convert only performs an unchecked cast, so element
 * types are not checked here.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.List;

class ListExtractor<T> extends Extractor<List<T>> {

    @Override
    public List<T> apply2(Tuple t) throws TupleException {
        return t.getList(index);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C> List<T> convert(C o) {
        return (List<T>)o;
    }

}
