// Stand-in for Firebase Authentication: in-memory email and password accounts for this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Not in the real client: forgets every account and listener, for tests that share the process. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in; an email seen for the first time is registered with this password. */
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String key = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        FirebaseUser user = accounts.get(key);
        if (key.isEmpty() || password == null || password.isEmpty()) {
            source.setException(new FirebaseAuthException("Email and password must not be empty"));
        } else if (user != null && !user.password.equals(password)) {
            source.setException(new FirebaseAuthException("Wrong password for " + email));
        } else {
            // Registering on sign-in differs from Firebase, where signing in with an unknown email
            // fails and accounts are made by createUserWithEmailAndPassword.
            if (user == null) {
                user = new FirebaseUser(email.trim(), password);
                accounts.put(key, user);
            }
            boolean changed = currentUser != user;
            currentUser = user;
            if (changed) {
                tell(listeners);
            }
            source.setResult(new AuthResult(user));
        }
        // The task is already finished when returned, unlike Firebase, whose sign-in completes
        // later.
        return source.getTask();
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            tell(listeners);
        }
    }

    /** The listener is told the current state soon after, on the main thread, and on every change. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(Collections.singletonList(listener));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void tell(List<AuthStateListener> targets) {
        for (final AuthStateListener listener : new ArrayList<>(targets)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            });
        }
    }
}
