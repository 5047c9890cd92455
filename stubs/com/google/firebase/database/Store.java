// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide tree and its listeners. Writes apply at once; every callback (listener events
 * and task completion) is posted to the main looper, in the order listeners were added and
 * writes were made. Stored maps are never modified: a write copies the maps along its path, so
 * snapshots and the last result sent to each listener stay valid.
 */
final class Store {
    private static Object root; // null when the database is empty
    private static final List<Registration> registrations = new ArrayList<>();

    private Store() {
    }

    /** A listener attached to a query, with the last result it was sent. */
    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        boolean active = true;
        Object lastValue;                                              // value listeners
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>(); // child listeners

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    static void reset() {
        root = null;
        for (Registration r : registrations) r.active = false;
        registrations.clear();
    }

    static void addValueListener(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        r.lastValue = query.result(read(query.path));
        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), r.lastValue, query);
        post(() -> {
            if (!r.active) return;
            if (r.once) remove(r);
            listener.onDataChange(snapshot);
        });
    }

    static void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener, false);
        registrations.add(r);
        refreshChildren(r);
    }

    static void removeListener(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.equals(query)) remove(r);
        }
    }

    private static void remove(Registration r) {
        r.active = false;
        registrations.remove(r);
    }

    static Object read(String path) {
        return at(root, path);
    }

    /** The node at the relative path "a/b" under node, or null. */
    static Object at(Object node, String path) {
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Applies absolute path -> value writes as one change, then posts events and completion. */
    static Task<Void> write(Map<String, Object> writes) {
        long now = System.currentTimeMillis();
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : writes.entrySet()) stored.put(e.getKey(), Mapper.toStore(e.getValue(), now, 0));
        for (Map.Entry<String, Object> e : stored.entrySet()) root = replace(root, segments(e.getKey()), 0, e.getValue());
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.once) continue; // already holds the one snapshot it will get
            if (r.listener instanceof ValueEventListener) refreshValue(r);
            else refreshChildren(r);
        }
        TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        post(() -> completion.setResult(null));
        return completion.getTask();
    }

    /** A copy of node with the value at segments[i..] replaced; empty maps are dropped. */
    private static Object replace(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        if (!(node instanceof Map) && value == null) return node; // nothing there to delete
        TreeMap<String, Object> copy = new TreeMap<>(Query.KEY_ORDER);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            copy.putAll(map);
        }
        Object child = replace(copy.get(segments[i]), segments, i + 1, value);
        if (child == null) copy.remove(segments[i]);
        else copy.put(segments[i], child);
        return copy.isEmpty() ? null : copy;
    }

    private static void refreshValue(Registration r) {
        Object value = r.query.result(read(r.query.path));
        if (Objects.equals(value, r.lastValue)) return;
        r.lastValue = value;
        final DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), value, r.query);
        post(() -> {
            if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
        });
    }

    /** Diffs the query's children with those last sent and posts removed, added, moved, changed. */
    private static void refreshChildren(Registration r) {
        LinkedHashMap<String, Object> before = r.lastChildren;
        LinkedHashMap<String, Object> after = r.query.children(read(r.query.path));
        if (after.equals(before)) return; // same children and values, so the same order too
        r.lastChildren = after;
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        List<Runnable> removed = new ArrayList<>();
        List<Runnable> added = new ArrayList<>();
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = snapshot(ref, e.getKey(), e.getValue());
                removed.add(() -> l.onChildRemoved(s));
            }
        }
        Map<String, String> previousBefore = previousKeys(before, after);
        Map<String, String> previousAfter = previousKeys(after, before);
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String key = e.getKey();
            String prev = previous;
            DataSnapshot s = snapshot(ref, key, e.getValue());
            if (!before.containsKey(key)) {
                added.add(() -> l.onChildAdded(s, prev));
            } else if (!Objects.equals(before.get(key), e.getValue())) {
                // only a child whose value changed can change place among the others
                if (!Objects.equals(previousBefore.get(key), previousAfter.get(key))) moved.add(() -> l.onChildMoved(s, prev));
                changed.add(() -> l.onChildChanged(s, prev));
            }
            previous = key;
        }
        List<Runnable> events = new ArrayList<>(removed);
        events.addAll(added);
        events.addAll(moved);
        events.addAll(changed);
        post(() -> {
            for (Runnable event : events) {
                if (!r.active) return;
                event.run();
            }
        });
    }

    /** For each key of children also present in other, the previous such key (null if first). */
    private static Map<String, String> previousKeys(Map<String, Object> children, Map<String, Object> other) {
        Map<String, String> out = new LinkedHashMap<>();
        String previous = null;
        for (String key : children.keySet()) {
            if (!other.containsKey(key)) continue;
            out.put(key, previous);
            previous = key;
        }
        return out;
    }

    private static DataSnapshot snapshot(DatabaseReference parent, String key, Object node) {
        DatabaseReference ref = parent.child(key);
        return new DataSnapshot(ref, node, ref);
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
