package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * Differencing Tuple. For use with field dependencies and the like
 *
 */
public class DiffTuple {
    /**
     * A null list means the whole tuple changed. An empty list means nothing changed.
     */
    private List<Schema.Field> changed;
    private Tuple tuple;
    
    /**
     * Construct a DiffTuple with the given Tuple and changed fields.
     * @param t A valid Tuple
     * @param changed The fields that have changed. Use null to represent the whole thing changed
     */
    public DiffTuple(Tuple t, List<Schema.Field> changed) {
        this.tuple = t;
        // The list is stored as given. Later changes to it are visible here.
        this.changed=changed;
    }
    
    /**
     * The Schema of the composite tuple
     */
    public Schema getSchema() {
        return tuple.getSchema();
    }
    
    /**
     * The whole tuple
     */
    public Tuple getTuple() {
        return tuple;
    }
    
    /**
     * The field subset. Can be null. If it is null then it represents the
     * whole Tuple and NOT the empty set.
     */
    public List<Schema.Field> getChanged() {
        return changed;
    }
}
