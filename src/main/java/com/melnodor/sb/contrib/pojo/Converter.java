package com.melnodor.sb.contrib.pojo;

/** 
 * Intermediate step of conversion from one Java type to another.
 * The standard StreamBase-side types are:<br/>
 * <ul>
 * <li>Double
 * <li>Long (for any integer type that does not need unsigned-ness)
 * <li>String
 * <li>StreamBase Tuples
 * </ul>
 * 
 * @param <From> The input Java type
 * @param <To> The target Java type
 */
interface Converter<From, To> {
    /**
     * BoxedSetter never passes null here, so implementations need not handle it.
     */
    To convert(From value);
}
