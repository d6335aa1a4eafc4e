package com.melnodor.sb.contrib.pojo;

/**
 * A mutable holder for one value. List elements are converted into a Box,
 * and the list setter then collects each Box's value.
 *
 * @param <T> The type of the value held
 */
public class Box<T> {
    public T value;
}
