// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

/** Thrown for invalid paths and for values that cannot be written or mapped to a class. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
