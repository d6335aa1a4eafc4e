/*
 * Common type for writing a value of type T into an object of type C.
 */
package com.melnodor.sb.contrib.pojo;

abstract class Setters<T, C> {
    public abstract void set(T value, C obj) throws IllegalArgumentException, IllegalAccessException;
  }
