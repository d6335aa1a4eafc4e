/*
 * Turns a Long count of milliseconds since the epoch into a Date.
 */
package com.melnodor.sb.contrib.pojo;

import java.util.Date;

class Long2DateConverter implements Converter<Long, Date> {

    @Override
    public Date convert(Long val) {
      return new Date(val);
    }

}
