// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Placeholder values that the store resolves when a write is applied. */
public class ServerValue {
    /** Replaced by System.currentTimeMillis() at write time, wherever it sits in the written value. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
