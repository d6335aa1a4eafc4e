package com.melnodor.sb.contrib.pojo;

/**
 * This converts a field setter for a Box of some POJO type from
 * a Java type (T) to an element of the POJO (C).
 * 
 * This is used as the first step to set a field inside a List somewhere.
 *
 * @param <T> The Java type
 * @param <C> The type of the element of the collection, often an element
 * in a List. The {@link Box} that is the eventual setter target
 */
class BoxedSetter<T,C> extends Setters<T,Box<C>> {
    /**
     * Never receives null, because set() handles null itself.
     */
    private Converter<T,C> converter;
    
    public BoxedSetter(Converter<T,C> conv) {
        this.converter = conv;
    }
    
    @Override
    public void set(T value, Box<C> obj) throws IllegalArgumentException, IllegalAccessException {
        // Null is written straight through, so the converter never sees a null.
        if (value == null) {
            obj.value=null;
        } else {
            obj.value = converter.convert(value);
        }
        
    }
    

}
