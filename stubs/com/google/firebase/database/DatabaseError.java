// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

/** An error passed to onCancelled. The in-memory store itself never cancels a listener. */
public class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromCode(int code) {
        switch (code) {
            case DISCONNECTED: return new DatabaseError(code, "The operation had to be aborted due to a network disconnect", "");
            case PERMISSION_DENIED: return new DatabaseError(code, "Client doesn't have permission to access the desired data.", "");
            default: return new DatabaseError(code, "An unknown error occurred", "");
        }
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, "An unknown error occurred: " + e.getMessage(), String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
