/*
 * Returns the value unchanged; with assertions enabled a null value fails.
 */
package com.melnodor.sb.contrib.pojo;

class IdentityConverter<T> implements Converter<T, T> {

    @Override
    public T convert(T value) {
        assert value != null;
        return value;
    }

}
