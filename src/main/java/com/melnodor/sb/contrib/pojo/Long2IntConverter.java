/*
 * Narrows a Long to an Integer, keeping the low 32 bits.
 */
package com.melnodor.sb.contrib.pojo;

class Long2IntConverter implements com.melnodor.sb.contrib.pojo.Converter<Long, Integer> {
    public Integer convert(Long value) {
      return value.intValue();
    }
  }
