/*
 * Caches one pojoizer for each pair of target class and schema, creating missing ones through a
 * replaceable builder that starts as Pojoize.Builder. The factory passes itself to the builder, so
 * pojoizers for nested types come from the same cache.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;

import java.util.HashMap;
import java.util.Map;

public class PojoizerFactory {

    private Map<PojoizerKey, BasicPojoize<?>> instances = new HashMap<>();
    private PojoizerBuilder builder = new Pojoize.Builder();

    /**
     * Affects only pojoizers built after this call; cached ones stay in the map.
     */
    public void setBuilder(PojoizerBuilder builder) {
      this.builder = builder;
    }

    @SuppressWarnings("unchecked")
    public <T> BasicPojoize<T> get(Class<T> clz, Schema s) {
      PojoizerKey pk = new PojoizerKey(clz, s);
      if (instances.containsKey(pk)) {
        return (BasicPojoize<T>) instances.get(pk);
      }
      // The entry is stored only after build returns, so a call for the same class and schema made
      // from inside build is not answered from the cache.
      BasicPojoize<T> p = builder.build(clz, s, this);
      instances.put(pk, p);
      return p;
    }

    /**
     * Two keys match when both class and schema are equal, so the schema's own equals decides
     * whether two schemas share a pojoizer; the hash combines both hashes with XOR.
     */
    private static class PojoizerKey {
      private Class<?> clz;
      private Schema sch;

      public PojoizerKey(Class<?> clz, Schema s) {
       this.clz = clz;
       this.sch = s;
      }

      @Override
      public int hashCode() {
        return clz.hashCode() ^ sch.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
        if( this == obj) return true;
        if (obj instanceof PojoizerKey) {
          PojoizerKey pk = (PojoizerKey)obj;
          return pk.clz.equals(clz) && pk.sch.equals(sch);
        }
        return false;
      }
    }


    public interface PojoizerBuilder {
      public <T> BasicPojoize<T> build(Class<T> clz, Schema s, PojoizerFactory fact);
    }
  }
