// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A location plus ordering and filtering of its children. Instances are immutable; each
 * orderBy / endAt / limitToLast call returns a new query.
 */
public class Query {
    static final String BY_KEY = "$key";

    /** Key order: keys that are 32-bit integers first, numerically, then other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    final String path;    // "" for the root, else "a/b/c"
    final String orderBy; // null (default, by key), BY_KEY, or a child path
    final String endAt;   // null when unbounded
    final int limit;      // 0 when unlimited

    Query(String path, String orderBy, String endAt, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.endAt = endAt;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(path, BY_KEY, endAt, limit);
    }

    public Query orderByChild(String child) {
        String normalized = normalize(child);
        if (normalized.isEmpty()) throw new IllegalArgumentException("orderByChild needs a child path");
        return new Query(path, normalized, endAt, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, value, limit);
    }

    public Query limitToLast(int count) {
        if (count <= 0) throw new IllegalArgumentException("limitToLast needs a positive count");
        return new Query(path, orderBy, endAt, count);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.removeListener(this, listener);
    }

    /** The children of node that this query selects, in query order. */
    LinkedHashMap<String, Object> children(Object node) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort((a, b) -> {
            int c = byChild() ? compareValues(childValue(map.get(a)), childValue(map.get(b))) : 0;
            return c != 0 ? c : KEY_ORDER.compare(a, b);
        });
        if (endAt != null) {
            keys.removeIf(k -> byChild()
                    ? compareValues(childValue(map.get(k)), endAt) > 0
                    : KEY_ORDER.compare(k, endAt) > 0);
        }
        if (limit > 0 && keys.size() > limit) keys = keys.subList(keys.size() - limit, keys.size());
        for (String k : keys) out.put(k, map.get(k));
        return out;
    }

    /** The value a value listener on this query sees: the node, or only the selected children. */
    Object result(Object node) {
        if ((endAt == null && limit == 0) || !(node instanceof Map)) return node;
        TreeMap<String, Object> selected = new TreeMap<>(KEY_ORDER);
        selected.putAll(children(node));
        return selected.isEmpty() ? null : selected;
    }

    private boolean byChild() {
        return orderBy != null && !orderBy.equals(BY_KEY);
    }

    private Object childValue(Object node) {
        return Store.at(node, orderBy);
    }

    /** Value order: null, false, true, numbers, strings, then objects (equal among themselves). */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Joins the non-empty segments of a path with '/', rejecting characters keys cannot hold. */
    static String normalize(String path) {
        if (path == null) throw new NullPointerException("path");
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            for (char c : segment.toCharArray()) {
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                    throw new DatabaseException("Invalid path: " + path + " (keys may not contain . # $ [ ])");
                }
            }
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) return false;
        Query q = (Query) o;
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy)
                && Objects.equals(endAt, q.endAt) && limit == q.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, orderBy, endAt, limit);
    }
}
