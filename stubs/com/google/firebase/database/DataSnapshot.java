// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at a location (or of a query's result) at one moment. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;  // stored form: Map / String / Long / Double / Boolean, or null
    private final Query order;  // gives the order of getChildren()

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** Plain data: Map, List (for maps keyed 0..n), String, Long, Double, Boolean, or null. */
    public Object getValue() {
        return Mapper.toPlain(node);
    }

    /** Maps the data to type: a bean, String, Boolean, a number type, List or Map. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Mapper.fromStore(node, type);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Store.at(node, Query.normalize(path)), childRef);
    }

    /** The direct children, in the order of the query that produced this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : order.children(node).entrySet()) {
            DatabaseReference childRef = ref.child(e.getKey());
            out.add(new DataSnapshot(childRef, e.getValue(), childRef));
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
