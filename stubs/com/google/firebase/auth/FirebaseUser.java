// Stand-in for Firebase Authentication: an in-memory email and password account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseUser {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uid;
    private final String email;
    String password;

    FirebaseUser(String email, String password) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        this.uid = id.toString();
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** No phone number can be set on an email account here, so this is always null. */
    public String getPhoneNumber() {
        return null;
    }

    /** No display name can be set here, so this is always null. */
    public String getDisplayName() {
        return null;
    }

    /** Fails for passwords under 6 characters; otherwise the old password stops working. */
    public Task<Void> updatePassword(String newPassword) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (newPassword == null || newPassword.length() < 6) {
            source.setException(new FirebaseAuthException("Password should be at least 6 characters"));
        } else {
            password = newPassword;
            source.setResult(null);
        }
        return source.getTask();
    }
}
