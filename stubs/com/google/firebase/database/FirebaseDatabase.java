// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

/** Entry point: one shared in-memory database per process. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Not in the real client: empties the tree and drops every listener, for tests that share the process. */
    public static void resetForTests() {
        Store.reset();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.normalize(path));
    }
}
