/*
 * Narrows a Double to Float; values beyond float range become infinite.
 */
package com.melnodor.sb.contrib.pojo;

class Double2FloatConverter implements Converter<Double,Float> {

    @Override
    public Float convert(Double value) {
        return new Float(value);
    }

}
