// Stand-in for Firebase Authentication: the failure of a sign-in or account change.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String message) {
        super(message);
    }
}
