package com.melnodor.sb.contrib.pojo;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * This is a "methods known about a java field on a java class" class.
 * 
 * At a minimum, it can give
 * the type of the field that exists and return a setter.
 *
 * @param <T> The class in which this field exists
 */
public class FieldType<T> {
    /**
     * Only the first type argument is kept. For example, Map<K,V> yields K. It is null for a plain
     * class.
     */
    protected Type param;
    protected Type base;
    protected BiConsumer<T, Object> setter;
    protected Field f=null;
    
    /**
     * Create a FieldType wrapper for when a proper {@link Field} is not available.
     * This is the case when there's a type parameterization.
     */
    public FieldType(Type type) {
        // Any Type that is neither a Class nor a ParameterizedType fails the cast below with a
        // ClassCastException.
        if (type instanceof Class) {
            param=null;
            base = type;
        } else {
            ParameterizedType pt = (ParameterizedType) type;
            base = pt.getRawType();
            param=pt.getActualTypeArguments()[0];
        }
        // This default setter writes into a Box, so T must be a Box whenever this constructor is
        // used.
        this.setter=(b,v)->((Box)b).value=v;
    }
    
    /**
     * Construct a FieldType from a proper Field object
     * @param f The reflected field
     */
    public FieldType(Field f) {
        this.base = f.getType();
        // Reuses the Type constructor just to pull out the first type argument of the declared
        // generic type.
        this.param = new FieldType<T>(f.getGenericType()).param;
        // Uses Field.set, so the field must be accessible to reflection.
        this.setter=Wrap.checked(f::set);
        this.f=f;
    }
    
    protected FieldType(Type param, Type base, BiConsumer<T, Object> setter) {
        this.param=param;
        this.base=base;
        this.setter=setter;
    }
    
    @SuppressWarnings("unchecked")
    public Class<T> getBase() {
        return (Class<T>)base;
    }
    
    /**
     * Builds a new Box-backed FieldType on each call. It has no Field, so its typed setters return
     * null.
     */
    public <C> Optional<FieldType<C>> getParam() {
        if (param==null) {
            return Optional.empty();
        }
        return Optional.of(new FieldType<C>(param));
    }
    
    /**
     * Gets the raw setter consumer
     */
    @SuppressWarnings("unchecked")
    public <U> BiConsumer<T,U> getSetter() {
        // Runs before the setter is handed out.
        ensureAccessable();
        return (BiConsumer<T,U>)setter;
    }
    
    /**
     * Assigns the setLong method if it exists
     */
    public BiConsumer<T,Long> setLong() {
        // Returns null when there is no Field, which is always the case for Box-backed types.
        if (f==null) {
            return null;
        }
        return Wrap.checked(f::setLong);
    }

    /**
     * Assigns the setInt method if it exists
     */
    public BiConsumer<T,Integer> setInt() {
        if (f==null) {
            return null;
        }
        return Wrap.checked(f::setInt);
    }

    /**
     * Assigns the setBoolean method if it exists
     */
    public BiConsumer<T,Boolean> setBoolean() {
        if (f==null) {
            return null;
        }
        return Wrap.checked(f::setBoolean);
    }

    /**
     * Assigns the setDouble method if it exists
     */
    public BiConsumer<T,Double> setDouble() {
        if (f==null) {
            return null;
        }
        return Wrap.checked(f::setDouble);
    }

    /**
     * Assigns the setFloat method if it exists
     */
    public BiConsumer<T,Float> setFloat() {
        if (f==null) {
            return null;
        }
        return Wrap.checked(f::setFloat);
    }

    
    void ensureAccessable() {
        if (f==null)
            return;
        f.setAccessible(true);
    }
}
