/*
 * Reads an email and password, signs in through Firebase Auth, and then asks
 * FirebaseHelper.getMembers for the signed-in user's member record to choose the next screen. The
 * same lookup also runs straight away when a user is already signed in. The sign-in button is
 * disabled while a request is in flight and turned back on when sign-in fails or the lookup fails.
 * Once the next screen is started, sendOn finishes this activity, so back does not return to the
 * form.
 */
package id.garderio.garderio.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;

import id.garderio.garderio.R;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Members;

/**
 * Signs the user in with email and password, then sends them on by the state of their member
 * record: profile, payment, activation, or the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText email, password;
    private Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Sign in");
        toolbar.setTitleTextColor(Color.WHITE);

        email = (EditText) findViewById(R.id.et_email);
        password = (EditText) findViewById(R.id.et_password);
        signIn = (Button) findViewById(R.id.btn_sign_in);

        // An existing session skips the form. The click listener below is still attached, so the
        // form stays usable until the member lookup answers and the activity finishes.
        if (FirebaseHelper.getUser() != null) {
            sendOn();
        }

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed. The password goes to sign-in exactly as typed, so
                // leading and trailing spaces count as part of it.
                String emailText = email.getText().toString().trim();
                String passwordText = password.getText().toString();
                // The email is checked first, so when both fields are empty only the email field
                // shows an error and no request starts.
                if (emailText.equals("")) {
                    email.setError("Enter email");
                    return;
                }
                if (passwordText.equals("")) {
                    password.setError("Enter password");
                    return;
                }
                // Disabled before the request so that repeated taps cannot start more sign-ins.
                // Only the failure branch below and sendOn's onError turn it back on.
                signIn.setEnabled(false);
                FirebaseAuth.getInstance().signInWithEmailAndPassword(emailText, passwordText)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    sendOn();
                                } else {
                                    signIn.setEnabled(true);
                                    Toast.makeText(LoginActivity.this, "Sign in failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Opens the screen that the member record's state calls for, and closes this one.
     */
    private void sendOn() {
        // The checks below run in order and the first unmet step wins. For example, a member who
        // has neither paid nor been activated goes to payment, not to the pending screen.
        FirebaseHelper.getMembers(FirebaseHelper.getUser().getUid(), new FirebaseHelper.CallbackGetMembers() {
            @Override
            public void onResult(Members member) {
                Class<?> next;
                // No member record means the profile was never completed.
                if (member == null) {
                    next = CompleteProfileActivity.class;
                } else if (!Boolean.TRUE.equals(member.getHas_pay_membership())) {
                    next = MembershipPaymentActivity.class;
                } else if (!Boolean.TRUE.equals(member.getHas_activate())) {
                    next = PendingMembershipActivity.class;
                } else {
                    next = MainActivity.class;
                }
                startActivity(new Intent(LoginActivity.this, next));
                // Finishing removes the sign-in screen from the back stack after any of the four
                // destinations is started.
                finish();
            }

            @Override
            public void onError(DatabaseError err) {
                signIn.setEnabled(true);
                Toast.makeText(LoginActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
