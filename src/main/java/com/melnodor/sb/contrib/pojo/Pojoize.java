/*
 * Fills objects of type T from tuples by handing BasicPojoize a supplier for new instances, a
 * lookup from column name to declared field, and a FieldSettersFinder. The lookup is built once
 * per Pojoize from the supplier's actual runtime class.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class Pojoize<T> extends BasicPojoize<T> {
    public Pojoize(Supplier<? extends T> ctor, Schema scm) {
      super(ctor, scm, makecachedFinder(ctor), new FieldSettersFinder<T>(), null);
    }
    public Pojoize(Supplier<? extends T> ctor, Schema scm, PojoizerFactory factory) {
      super(ctor, scm, makecachedFinder(ctor), new FieldSettersFinder<T>(), factory);
    }

    /**
     * Creates one instance only to learn its runtime class, so a supplier returning a subclass of
     * T exposes that subclass's own declared fields. Each lookup scans the list and returns the
     * first field whose name matches ignoring case, so a column "NAME" finds a field name.
     */
    private static <T> Function<String, Optional<FieldType<T>>> makecachedFinder(Supplier<? extends T> ctor) {
      List<Field> fs = Arrays.asList( ctor.get().getClass().getDeclaredFields());
      return name -> fs.stream().filter(x -> x.getName().equalsIgnoreCase(name)).findFirst().map(FieldType::new);
    }

    public static class Builder implements PojoizerFactory.PojoizerBuilder {

      /**
       * The public no-argument constructor is looked up once here; the returned supplier calls
       * newInstance on every use, and any failure is rethrown through Wrap.
       */
      public <T> BasicPojoize<T> build(Class<T> clz, Schema s, PojoizerFactory fact) {
        Constructor<T> ctor = Wrap.checked( () -> clz.getConstructor()).get();
        return new Pojoize<>(Wrap.checked( () -> ctor.newInstance()), s, fact);
      }

    }
  }
