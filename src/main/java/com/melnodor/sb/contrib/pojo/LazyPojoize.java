package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Tuple;

import java.lang.reflect.Constructor;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The LazyPojoize is just a utility class that will just build the
 * {@link BasicPojoize} on-the-fly from the given schema you pass.
 * It converts from a Tuple to a POJO
 *
 * @param <T> The class to be constructed.
 */
public class LazyPojoize<T> implements Function<Tuple, T> {
    private Supplier<? extends T> ctor;
    private BasicPojoize<T> pojo;
    private PojoizerFactory factory;

    /**
     * Create a POJO converter using the default constructor of the class
     * @param ctor The class with a default constructor
     * @param factory The factory passed to the built converter
     */
    public LazyPojoize(Class<? extends T> ctor, PojoizerFactory factory) {
        // getDeclaredConstructor also finds a non-public no-arg constructor. Failures are rethrown
        // unchecked on each construction.
        this.ctor = () -> {
            try {
                Constructor<? extends T> c = ctor.getDeclaredConstructor();
                return c.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        this.factory=factory;
    }

    /**
     * Create a POJO with the given supplier of POJOs.
     * @param ctor A POJO supplier
     * @param factory The factory passed to the built converter
     */
    public LazyPojoize(Supplier<? extends T> ctor, PojoizerFactory factory) {
        this.ctor = ctor;
        this.factory = factory;
    }

    /**
     * Convert to a POJO. If the schema differs from the last call, a new
     * converter instance is constructed.
     * Otherwise, the previously constructed one is reused.
     */
    @Override
    public T apply(Tuple t) {
        // Compares by reference, so an equal but distinct Schema object rebuilds the converter.
        // Alternating schemas rebuild on every call.
        if (pojo == null || pojo.getSchema() != t.getSchema()) {
            this.pojo= new Pojoize<>(ctor, t.getSchema(),factory);
        }
        // Always a new instance. No earlier POJO is updated.
        return pojo.apply(t);
    }
}
