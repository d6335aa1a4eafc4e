/*
 * Builds a BasicPojoize whose fields are found among a class's bean properties and set through
 * their write methods, using FieldSettersFinder for the type conversions.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.FluentPropertyBeanIntrospector;
import org.apache.commons.beanutils.PropertyUtilsBean;

public class BeanPojoize<T> extends BasicPojoize<T> {
    public BeanPojoize(Supplier<? extends T> ctor, Schema scm) {
        // Passing null lets BasicPojoize create its default PojoizerFactory.
        super(ctor,scm,makebeanFinder(ctor),new FieldSettersFinder<T>(),null);
    }
    public BeanPojoize(Supplier<? extends T> ctor, Schema scm, PojoizerFactory factory) {
        super(ctor,scm,makebeanFinder(ctor),new FieldSettersFinder<T>(),factory);
    }
    private static <T> Function<String,Optional<FieldType<T>>> makebeanFinder(Supplier<? extends T> ctor) {
        PropertyUtilsBean c = new BeanUtilsBean().getPropertyUtils();
        // Adds fluent-setter detection, so setters that return the bean itself also count as write
        // methods.
        c.addBeanIntrospector(new FluentPropertyBeanIntrospector());
        // One instance is built just to get its runtime class, so the properties come from the
        // actual class the supplier returns.
        PropertyDescriptor[] pds = c.getPropertyDescriptors(ctor.get().getClass());
        List<PropertyDescriptor> list = Arrays.asList(pds);
        // Matching is case-insensitive and the first match wins. For example, schema field "price"
        // matches property "Price". A read-only property has no setter and counts as no match.
        return name-> list.stream().filter(x->x.getName().equalsIgnoreCase(name) && x.getWriteMethod()!=null).findFirst().map(BeanFieldType::new);
    }
    
    
    public static class Builder implements PojoizerFactory.PojoizerBuilder {
        @Override
        public <T> BasicPojoize<T> build(Class<T> clz, Schema s,PojoizerFactory fact) {
            // getConstructor only finds a public no-argument constructor, so the class needs one.
            Constructor<T> ctor= Wrap.checked(()->clz.getConstructor()).get();
            // Every call of the supplier makes a fresh instance through that constructor.
            return new BeanPojoize<T>(Wrap.checked(()->ctor.newInstance()),s,fact);
        }
    }
}
