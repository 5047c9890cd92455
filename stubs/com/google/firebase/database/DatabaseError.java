// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

/** An error passed to onCancelled. The in-memory store itself never cancels a listener. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
