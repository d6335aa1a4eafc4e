package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key class that does all of the transformations.
 *
 * This class is reflection-agnostic and relies on a {@link SetterFinder} and
 * {@link FieldType} to do the actual work. Thus, other reflection or
 * field/setter finders can be built without modifying this class.
 *
 */
public class BasicPojoize<T> implements BiFunction<DiffTuple,T,T> {
    /**
     * Shared by every instance; Op also logs through it.
     */
    private static Logger LOG = LoggerFactory.getLogger(BasicPojoize.class);
    /**
     * Called only when apply() has no existing instance to update.
     */
    private Supplier<? extends T> ctor;
    /**
     * One Op per schema field that found a compatible destination, in schema field order. Fields
     * with no match or no converter have no Op and are never written.
     */
    private List<Op<?,T>> ops=new ArrayList<>();
    /**
     * Never null once the constructor has run.
     */
    private PojoizerFactory factory;
    private Schema scm;
    
    // Retrieves all the types of field that can be set for various
    // primitive types
    public static abstract class SetterFinder<T> {
        /**
         * Each getter returns empty when the destination cannot take that StreamBase type, and the
         * field is then skipped with a warning. BOOL, INT and TIMESTAMP also yield Long setters
         * because their extractors widen to Long.
         */
        protected abstract Optional<Setters<String,T>> getString(FieldType<T> f);
        protected abstract Optional<Setters<Double,T>> getDouble(FieldType<T> f);
        protected abstract Optional<Setters<Long,T>>  getLong(FieldType<T> f);
        protected abstract Optional<Setters<Long,T>>  getBool(FieldType<T> f);
        protected abstract Optional<Setters<Long,T>>  getInt(FieldType<T> f);
        protected abstract Optional<Setters<Long,T>>  getTimestamp(FieldType<T> f);
        protected abstract Optional<Setters<Tuple,T>> getTuple(FieldType<T> f, Schema s, PojoizerFactory pf);
        protected abstract String typeName(FieldType<T> f);
        /**
         * The element type of a parameterized destination such as List<X>, or empty when the
         * destination is not parameterized.
         */
        protected abstract <C> Optional<FieldType<C>> subtype(FieldType<T> f);
        /**
         * The getter's setter writes one converted element into a Box, so the list setter can
         * collect the results.
         */
        protected abstract <C> Optional<Setters<List<C>,T>> getList(FieldType<T> f, Op<C,Box<T>> getter);
    }
    
    /**
     * This class holds a setter + an extractor that allows us to set a
     * Java field from a StreamBase Tuple.
     */
    static class Op<M,T> implements BiConsumer<Tuple,T> {
        /**
         * Receives the extracted value, which may be null.
         */
        Setters<M,T> set;
        /**
         * Its index selects the tuple column. It is -1 for list elements, which go through
         * convert() instead.
         */
        Extractor<M> ex;

        public Op(Extractor<M> ex, Setters<M,T> set) {
            this.ex=ex;
            this.set = set;
        }
        public int getIndex() { return ex.index;}
        /**
         * Reflection access errors are logged and swallowed, so one failing field leaves that
         * field unchanged and the other fields are still set.
         */
        public void accept(Tuple t, T obj) {
            try {
            set.set(ex.apply(t), obj);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                LOG.error("Got access errors while attempting to build POJO", e);
            }
        }
    }

    
    /**
     * Builds a mapper that can convert StreamBase Tuple's matching the 
     * input schema into POJOs. An instance of the SetterFinder is needed to
     * retrieve types that allow conversion. The mapping can be over JavaBeans
     * using the {@link BeanPojoize}, or custom reflection. 
     * In addition, a factory for POJOs can be provided to allow field types
     * to be generated dynamically from a String type definition. Pass
     * null to use a default factory.
     * @param ctor A supplier of a constructed instance of the object that may be mapped
     * @param scm The Input schema to map. Fields without a matching local field are ignored.
     * @param field_finder A function that retrieves a FieldType for the given field name, or nothing.
     * @param sf A SetterFinder for details on how raw data may be stored WRT primitive values. See @SetterFinder for details
     * @param factory A PojoizerFactory to configure a Pojo at runtime from its string name. Null to use a default one.
     */
    public BasicPojoize(Supplier<? extends T> ctor, Schema scm, Function<String,Optional<FieldType<T>>> field_finder, SetterFinder<T> sf, PojoizerFactory factory) {
        this.ctor = ctor;
        this.scm=scm;
        // A null factory is replaced, so nested TUPLE fields always have a factory to build
        // sub-converters.
        if (factory==null) {
            this.factory= new PojoizerFactory();
        } else {
            this.factory= factory;
        }
        // Each schema field maps to at most one Op. A missing local field is only a warning, not
        // an error.
        scm.fields().forEach(f->{
            String name = f.getName();
            Optional<FieldType<T>> refl = field_finder.apply(name);
            Op<?, T> last=null;
            if (!refl.isPresent()) {
                LOG.warn("Didn't find a local field for '{}'. Ignoring", name);
            } else {
                last = buildOp(sf,f,name,refl);
            }
            if (last!=null) {
                // Extractors are built with index 0, so the schema index must be copied here.
                // Without it every Op would read column 0, and DiffTuple changes would not match
                // by index.
                last.ex.setIndex(f.getIndex());
                ops.add(last);
            }
            
        });
    }
    
    /**
     * Builds a mapping operation to one or more fields in the field. A mapping
     * operation is just a setter to convert from the specified type 
     * (expected to be a StreamBase primitive) to the type supported
     * by the POJO class. No auto-unboxing is allowed nor is manual unboxing
     * allowed.
     * @param sf The collection of converters
     * @param f The input field on which to base the converter
     * @param name The name of the field
     * @param refl The field type
     * @return A mapping operation, or null when no known conversion is available
     */
    private <F2,T2> Op<?,T2> buildOp(SetterFinder<T2> sf, Schema.Field f, String name, Optional<FieldType<T2>> refl) {
        // The caller guarantees that refl is present, so refl.get() below cannot fail.
        switch (f.getDataType()) {
        case LONG:
        case INT:
        case BOOL:
        case TIMESTAMP:
        {
                Extractor<Long> ext=null;
                Optional<Setters<Long,T2>> found=null;
                // All four types extract to Long. For example, BOOL true becomes 1L and INT 7
                // becomes 7L.
                switch (f.getDataType()) {
                case LONG:
                    ext = new LongExtractor();
                    found = sf.getLong(refl.get());
                    break;
                case INT:
                    ext = new IntExtractor();
                    found = sf.getInt(refl.get());
                    break;
                case BOOL:
                    ext = new BoolExtractor();
                    found = sf.getBool(refl.get());
                    break;
                case TIMESTAMP:
                    ext = new TimestampExtractor();
                    found = sf.getTimestamp(refl.get());
                    break;
                // This branch cannot be reached, because the outer case admits only these four
                // types.
                default:
                    LOG.error("Umm.... weirdness");
                    break;
                }
                if (found.isPresent()) {
                    return new Op<>(ext,found.get());
                }                        
                LOG.warn("Field '{}' is not being assigned as the destination field is not compatible: '{}' vs '{}'",name,sf.typeName(refl.get()),f.getDataType());
                // This break leaves the outer switch, so the method returns null.
                break;
        }
        case STRING:
        {
            Optional<Setters<String,T2>> found = sf.getString(refl.get());
            if (found.isPresent()) {
                return new Op<>(new StringExtractor(),found.get());
            }
            LOG.warn("Field '{}' is not being assigned as the destination field is not compatible: '{}' vs '{}'",name,sf.typeName(refl.get()),f.getDataType());
            break;
        }
        case DOUBLE:
        {
            Optional<Setters<Double, T2>> found = sf.getDouble(refl.get());
            if (found.isPresent()) { 
                return new Op<>(new DoubleExtractor(),found.get());
            }
            LOG.warn("Field '{}' is not being assigned as the destination field is not compatible: '{}' vs '{}'",name,sf.typeName(refl.get()),f.getDataType());
            break;
        }
        case TUPLE:
        {
            // The nested tuple's own schema is passed so that a converter for the inner POJO can
            // be built from it.
            Optional<Setters<Tuple,T2>> found = sf.getTuple(refl.get(),f.getCompleteDataType().getSchema(),factory);
            if (found.isPresent()) {
                return new Op<>(new TupleExtractor(),found.get());
            }
            LOG.warn("Field '{}' is not being assigned as the destination field is not compatible: '{}' vs '{}'",name,sf.typeName(refl.get()),f.getDataType());
            break;
        }
        case LIST:
        {
            // A temporary field carrying the element type lets buildOp choose the element
            // converter. Its name is not used for lookup.
            Schema.Field tmpf =new Schema.Field("none" , f.getElementType());
            Optional<Op<List<Object>,T2>> olist = getListOp(tmpf, sf, refl, name);
            if (olist.isPresent())
                return olist.get();
            LOG.warn("Field '{}' is not being assigned as the destination field is not compatible: '{}' vs '{}'",name,sf.typeName(refl.get()),f.getDataType());
            break;
        }
        default:
            LOG.warn("Field '{}' has unsupported type '{}' and will be ignored", name, f.getDataType());
        }
        // A null result means the field is skipped by the caller.
        return null;
    }
    
    /**
     * The schema this converter is designed to decode 
     */
    public Schema getSchema() {
        return scm;
    }
    
    /**
     * Retrieve the Op for a Java List. The Schema 'field' (singular) is used only to flip the
     * type of the component 
     */
    private <Ex,T2> Optional<Op<List<Ex>,T2>> getListOp(Schema.Field tmpf, SetterFinder<T2> sf, Optional<FieldType<T2>> refl, String name) {
        // A null result means no element converter exists, and the whole list field is then
        // skipped.
        Op<Ex,Box<T2>> subsetter = buildElementOp(tmpf, sf, refl, name);
        if (subsetter == null) {
            return Optional.empty();
        }
        Optional<Setters<List<Ex>,T2>> found = sf.getList(refl.get(),subsetter);
        return found.map(foundg-> new Op<>(new ListExtractor<>(),foundg));
    }

    /**
     * Retrieves the subtype of a method, using that type to lookup the Op that can be
     * used to set a specific Java field of a given type.
     * @param tmpf The Schema field from StreamBase - for convenience purposes only
     * @param sf A builder to retrieve the setter
     * @param reflt The raw field in the Java class
     * @param name An optional name. Really only for error purposes
     * @return The element Op, or null when none is available
     */
    private <Ex,T2,Retq> Op<Retq,Ex> buildElementOp(Schema.Field tmpf, SetterFinder<T2> sf, Optional<FieldType<T2>> reflt, String name) {
         // We are a list, so we have a parameterization in the Java class. 
         // Retrieve the java class of the parameterization.
        Optional<FieldType<Ex>> listType = sf.subtype(reflt.get());
        // Returns null for a raw or non-parameterized destination, so the list field is skipped.
        if (listType.isEmpty()) {
            return null;
        }
        // Element setters always come from FieldSettersFinder, whatever sf is, because they target
        // a Box and not a bean.
        Op<Retq,Ex> subsetter = (Op<Retq,Ex>)buildOp(new FieldSettersFinder<Ex>(),tmpf,name,listType);
        // List elements are converted directly, not read from a tuple index,
        // so the element extractor gets no field index.
        if (subsetter!=null)
            subsetter.ex.setIndex(-1);
        // A null result is allowed and is passed up as "no conversion".
        return subsetter;
    }
    
    /**
     * Turns a DiffTuple into a POJO. If old is null then a new POJO is created. Otherwise
     * the fields specified in the diff are set in the POJO.
     * The schema is expected to match the input schema already used; this is only
     * checked by an assertion.
     */
    @Override
    public T apply(DiffTuple t, T old) {
        // This check runs only when assertions are enabled. Otherwise a mismatched schema is read
        // by index regardless.
        assert(t.getSchema().equals(scm));
        try {
            // A non-null old instance is updated in place and returned, not copied.
            T inst = old==null?ctor.get():old;
            // A null list means every Op runs. An empty list runs none.
            if (t.getChanged()==null) {
                ops.forEach(x->x.accept(t.getTuple(),inst));
            } else {
                // Changed fields are matched to Ops by schema index only.
                Set<Integer> updates=t.getChanged().stream().map(x->x.getIndex()).collect(Collectors.toSet());
                ops.forEach(x->{
                    if (updates.contains(x.getIndex())) {
                        x.accept(t.getTuple(),inst);
                    }
                });
            }
            return inst;
        } catch (Exception e) {
            LOG.error("Couldn't instantiate the given class to create a new POJO",e);
            throw new RuntimeException("Couldn't instantiate the given class to create a new POJO",e);
        }
    }
    
    /**
     * Converts a tuple to a POJO
     */
    public T apply(Tuple t) {
        // This check runs only when assertions are enabled.
        assert(t.getSchema().equals(scm));
        try {
            // A fresh instance is created on every call. Unmapped fields keep whatever the
            // supplier set.
            T inst = ctor.get();
            ops.forEach(x->x.accept(t,inst));
            return inst;
        } catch (Exception e) {
            LOG.error("Couldn't instantiate the given class to create a new POJO",e);
            throw new RuntimeException("Couldn't instantiate the given class to create a new POJO",e);
        }
    }
    
    /**
     * Returns this as a single-parameter function. This is just a direct
     * delegate (see {@link Simple}).
     */
    public Function<Tuple,T> asSimple() {
        // A new wrapper on each call, bound to this converter.
        return new Simple();
    }
    
    /**
     * Trivially passes through to map from Tuple to POJO.
     *
     */
    public class Simple implements Function<Tuple, T> {

        @Override
        public T apply(Tuple t) {
            return BasicPojoize.this.apply(t);
        }
        
    }
}
