/*
 * Tests the sign-in screen through its form. A successful sign-in must send the user on according
 * to the member record: completing a profile, paying, waiting for activation, or the main screen.
 * Empty fields and a failed sign-in must keep the user on the form. Each check idles the main
 * looper and then reads the next started activity from the screen's shadow.
 */
package id.garderio.garderio.activities;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import id.garderio.garderio.Fixtures;
import id.garderio.garderio.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Idling first lets asynchronous sign-in and database callbacks start their screen before the
     * check.
     */
    private Class<?> nextScreen(LoginActivity activity) {
        Fixtures.idle();
        return nextClass(activity);
    }

    /**
     * Throws NullPointerException if no screen was started. An unknown class becomes an
     * AssertionError, so the test fails instead of needing a checked exception.
     */
    private static Class<?> nextClass(LoginActivity activity) {
        try {
            return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Types into both fields and clicks once; callbacks are not run, so the caller idles.
     */
    private LoginActivity signInThroughForm(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        return activity;
    }

    @Test
    public void signInSendsTheUserOnByTheMemberRecord() {
        LoginActivity activity = signInThroughForm("new@example.com", "secret1");
        // There is no member record for this account yet.
        assertEquals(CompleteProfileActivity.class, nextScreen(activity));
        assertTrue(activity.isFinishing());

        // The same credentials, used here to get the uid the member record is keyed by.
        String uid = Fixtures.signIn("new@example.com", "secret1").getUid();
        Fixtures.member(uid, "Ani", "Kopi Ani", "Food", "Jakarta", false, false);
        // Each member write replaces members/uid. A fresh login screen then routes by the flags:
        // unpaid and inactive lead to payment.
        assertEquals(MembershipPaymentActivity.class, nextScreen(Robolectric.buildActivity(LoginActivity.class).setup().get()));

        Fixtures.member(uid, "Ani", "Kopi Ani", "Food", "Jakarta", true, false);
        // Paid but not yet active.
        assertEquals(PendingMembershipActivity.class, nextScreen(Robolectric.buildActivity(LoginActivity.class).setup().get()));

        Fixtures.member(uid, "Ani", "Kopi Ani", "Food", "Jakarta", true, true);
        // Paid and active.
        assertEquals(MainActivity.class, nextScreen(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordDoNotSignIn() {
        LoginActivity activity = signInThroughForm("", "secret1");
        // The empty email is rejected on the field itself.
        assertEquals("Enter email", ((EditText) activity.findViewById(R.id.et_email)).getError().toString());

        activity = signInThroughForm("ani@example.com", "");
        assertEquals("Enter password", ((EditText) activity.findViewById(R.id.et_password)).getError().toString());

        // Signing in and then out leaves the account existing with nobody signed in, so the wrong
        // password fails as a password failure.
        Fixtures.signIn("ani@example.com", "secret1");
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        activity = signInThroughForm("ani@example.com", "wrong-password");
        // Runs the failed sign-in callback that shows the toast.
        Fixtures.idle();
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        // After a failure the button is usable again and no screen is started.
        assertTrue(((Button) activity.findViewById(R.id.btn_sign_in)).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
