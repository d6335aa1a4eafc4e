package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.function.Function;

/**
 * Extracts a value of intermediate type T from the Tuple field at the
 * configured index. Null fields and read errors yield null.
 * 
 * @param <T> The intermediate type
 */
 abstract class Extractor<T> implements Function<Tuple,T> {
   /**
    * Set from the schema field index. It is -1 for list elements, which use convert() instead.
    */
   protected int index;
   
   public void setIndex(int i) { index=i;}
   
   public T apply(Tuple t){
       try {
           // This null check runs first, so apply2 never reads a null field.
           if (t.isNull(index)) {
               return null;
           }
           return apply2(t); 
       } catch (TupleException e) {
           return null;
       }
   }
   
   protected abstract T apply2(Tuple t) throws TupleException;
   /**
    * Converts an already-extracted list element. No tuple or index is involved.
    */
   public abstract <C> T convert(C val);
}
