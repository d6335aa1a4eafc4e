/*
 * Adapts a JavaBeans property to FieldType so values are written by invoking the property's setter
 * method. The base and type argument come from that method's first generic parameter, and every
 * typed setter below reuses the same invoke call.
 */
package com.melnodor.sb.contrib.pojo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

/**
 * A field type for standard JavaBeans
 *
 * @param <T> The bean class
 */
public class BeanFieldType<T> extends FieldType<T> {

    /**
     * Construct a FieldType from a JavaBeans PropertyDescriptor
     */
    public BeanFieldType(PropertyDescriptor pd) {
        super(pd.getWriteMethod().getGenericParameterTypes()[0]);
        Method wm = pd.getWriteMethod();
        setter = Wrap.checked((t, val) -> wm.invoke(t, val));
    }

    
    @Override
    public BiConsumer<T, Long> setLong() {
        // Values stay boxed; Method.invoke unwraps them when the setter parameter is primitive.
        return setter::accept;
    }

    @Override
    public BiConsumer<T, Integer> setInt() {
        return setter::accept;
    }

    @Override
    public BiConsumer<T, Boolean> setBoolean() {
        return setter::accept;
    }

    @Override
    public BiConsumer<T, Double> setDouble() {
        return setter::accept;
    }

    @Override
    public BiConsumer<T, Float> setFloat() {
        return setter::accept;
    }
    
    @Override
    void ensureAccessable() {}
}
