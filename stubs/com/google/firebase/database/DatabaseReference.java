// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** A location in the in-memory tree that can be read, listened to and written. */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime = Long.MIN_VALUE;
    private static final int[] lastPushRandom = new int[12];

    DatabaseReference(String path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String path) {
        String relative = normalize(path);
        if (relative.isEmpty()) return this;
        return new DatabaseReference(this.path.isEmpty() ? relative : this.path + "/" + relative);
    }

    /** A new child with a unique key; keys made later in this process sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** The last path segment, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference("");
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** Replaces the value here; null (or a value with nothing to store) deletes it. */
    public Task<Void> setValue(Object value) {
        return Store.write(Collections.singletonMap(path, value));
    }

    /** Writes each entry at this location plus its key, which may be a relative path, atomically. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            String relative = normalize(e.getKey());
            if (relative.isEmpty()) throw new DatabaseException("updateChildren keys must name a child");
            writes.put(path.isEmpty() ? relative : path + "/" + relative, e.getValue());
        }
        return Store.write(writes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        return "/" + path;
    }

    /** 8 characters of creation time then 12 random ones, incremented when the time repeats. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) {
                lastPushRandom[i]++;
            } else {
                now++; // the random part wrapped around: move to the next millisecond
            }
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time & 63));
            time >>>= 6;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }
}
