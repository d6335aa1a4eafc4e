/*
 * Maps every element into a fresh Box through the element Op and collects the box contents into a
 * new list; a null list stays null.
 */
package com.melnodor.sb.contrib.pojo;

import java.util.List;
import java.util.stream.Collectors;

class ListConverter<C, T> implements Converter<List<C>, List<T>> {
    BasicPojoize.Op<C, Box<T>> subsetter;

    private List<T> mapList(List<C> value) {
        if (value == null) {
            return null;
        }
        return value.stream().map(x -> {
            Box<T> tbox = new Box<>();
            try {
                // Null elements skip convert and reach the setter as null; an access error aborts
                // the whole list with a RuntimeException.
                subsetter.set.set(x == null ? null : subsetter.ex.convert(x), tbox);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            return tbox.value;
        }).collect(Collectors.toList());
    }

    public ListConverter(BasicPojoize.Op<C, Box<T>> subsetter) {
        this.subsetter = subsetter;
    }

    @Override
    public List<T> convert(List<C> f) {
        return mapList(f);
    }

}
