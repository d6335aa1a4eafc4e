/*
 * Each checked overload returns a standard functional interface whose body calls the lambda and,
 * on any Throwable, passes that same object to throwUnchecked. The exception therefore reaches the
 * caller unchanged, not wrapped, even though the standard interface declares nothing. For example,
 * a NoSuchMethodException from Pojoize.Builder's constructor lookup surfaces from get() as itself.
 */
package com.melnodor.sb.contrib.pojo;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/***
 *
 * Adapts lambdas that throw checked exceptions to the standard functional interfaces,
 * rethrowing any exception unchecked.
 *
 */
public class Wrap
{
  @FunctionalInterface
    public interface ThrowingFunc<T,U>
    {
        U apply(final T elem)  throws Throwable;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T>
    {
        void apply(final T elem)  throws Throwable;
    }

    @FunctionalInterface
    public interface ThrowingBiConsumer<T,U>
    {
        void apply(final T t, final U u) throws Throwable;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T>
    {
        T apply(  ) throws Throwable;
    }

    public static <T,U> Function<T,U> checked( final ThrowingFunc<T,U> lambda )
    {
        return ( a ) -> {
          try
          {
            return lambda.apply( a );
          }
          catch ( Throwable e )
          {
            Wrap.throwUnchecked( e );
          }
          // Never reached, because throwUnchecked always throws; the line exists only because the
          // compiler cannot tell that.
          return null;
        };
    }

    public static <T> Consumer<T> checked( final ThrowingConsumer<T> lambda )
    {
        return ( a  ) -> {
          try
          {
            lambda.apply( a );
          }
          catch ( Throwable e )
          {
            Wrap.throwUnchecked( e );
          }
        };
    }

    public static <T,U> BiConsumer<T,U> checked( final ThrowingBiConsumer<T,U> lambda )
    {
        return ( a, b ) -> {
          try
          {
            lambda.apply( a, b );
          }
          catch ( Throwable e )
          {
            Wrap.throwUnchecked( e );
          }
        };
    }

    public static <T> Supplier<T> checked( final ThrowingSupplier<T> lambda )
    {
        return (  ) -> {
          try
          {
            return lambda.apply(  );
          }
          catch ( Throwable e )
          {
            Wrap.throwUnchecked( e );
          }
          return null;
        };
    }

    /**
     * At each call site E has no other bound, so Java infers RuntimeException and the caller
     * declares nothing. The cast to a type variable is erased, so no check runs at run time and a
     * checked exception passes through as is.
     */
    @SuppressWarnings( "unchecked" )
    public static <E extends Throwable> void throwUnchecked( final Throwable t ) throws E
    {
        throw ( E ) t; // rely on vacuous cast
    }

  }
