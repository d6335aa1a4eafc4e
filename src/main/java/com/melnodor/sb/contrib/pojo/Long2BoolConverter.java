/*
 * Turns a Long into a Boolean: zero gives false, anything else true.
 */
package com.melnodor.sb.contrib.pojo;

class Long2BoolConverter implements com.melnodor.sb.contrib.pojo.Converter<Long, Boolean> {
    public Boolean convert(Long value) {
      return value != 0;
    }
  }
