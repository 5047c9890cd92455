/*
 * Robolectric tests of the signed-in member's profile and settings. They cover the profile tab in
 * MainActivity loading the stored member into the form, refusing an empty first name and saving
 * edits. In SettingsActivity they cover changing the password, which signs the user out and forces
 * a new sign-in, refusing blank or short passwords, and signing out into a fresh task. Each test
 * starts from setUp, drives the screens by clicking views and calls Fixtures.idle() before
 * checking stored data, toasts, field errors or the next started intent.
 */
package id.garderio.garderio.signup;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import id.garderio.garderio.Fixtures;
import id.garderio.garderio.R;
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.CompleteProfileActivity;
import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.activities.LoginActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.SettingsActivity;
import id.garderio.garderio.models.Members;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * The account signed in by setUp; its uid keys the member record at members/<uid>.
     */
    private FirebaseUser user;

    @Before
    public void setUp() {
        Fixtures.reset();
        // With the stub FirebaseAuth a first sign-in registers the email, so this creates the
        // account whose password rahasia1 the password test later expects to stop working.
        user = Fixtures.signIn("budi@example.com", "rahasia1");
    }

    /**
     * Throws ClassCastException if the view is not an EditText, and NullPointerException if the id
     * is not in the current layout.
     */
    private static String text(android.app.Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileLoadsEditsAndSavesAndOpensSettings() throws Exception {
        // Categories and cities are seeded before MainActivity is built so the spinners can offer
        // Fashion and Bandung for the checks below.
        Fixtures.write("categories", Arrays.asList("Food", "Fashion"));
        Fixtures.write("cities", Arrays.asList("Jakarta", "Bandung"));
        // The last argument is the activation flag, as the u2 calls in the sign-out test show;
        // true here is what the save must keep.
        Members m = Fixtures.member(user.getUid(), "Budi", "Butik Budi", "Fashion", "Bandung", true, true);
        String shop = Fixtures.png(0).toString(), stock = Fixtures.png(0xffffff).toString();
        m.getBusiness().get(0).setPhotoGallery(Arrays.asList(shop, stock));
        // member() already stores the record (the second test loads it without a write), so this
        // write stores it again with the gallery added afterwards.
        Fixtures.write("members/" + user.getUid(), m);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_profile).performClick();
        Fixtures.idle();

        assertEquals("Budi", text(a, R.id.first_name));
        assertEquals("Butik Budi", text(a, R.id.business_name));
        assertEquals("Fashion", ((Spinner) a.findViewById(R.id.business_category)).getSelectedItem());
        assertEquals("Bandung", ((Spinner) a.findViewById(R.id.business_city)).getSelectedItem());
        RecyclerView gallery = a.findViewById(R.id.image_gallery_recycler_view);
        // 3 items = the add-picture cell SignUpTest finds at position 0, plus the two stored
        // photos.
        assertEquals(3, gallery.getAdapter().getItemCount());

        ((EditText) a.findViewById(R.id.first_name)).setText("");
        // An empty first name must be refused, so the stored name is still Budi after the update
        // click.
        a.findViewById(R.id.button_update).performClick();
        Fixtures.idle();
        assertEquals("Budi", Fixtures.read("members/" + user.getUid(), Members.class).getFirstName());

        ((EditText) a.findViewById(R.id.first_name)).setText("Bambang");
        a.findViewById(R.id.button_update).performClick();
        Fixtures.idle();
        Members saved = Fixtures.read("members/" + user.getUid(), Members.class);
        assertEquals("Bambang", saved.getFirstName());
        // A save built only from the form fields would drop the activation flag and the gallery;
        // these two checks catch that.
        assertEquals(Boolean.TRUE, saved.getHas_activate());
        assertEquals(Arrays.asList(shop, stock), saved.getBusiness().get(0).getPhotoGallery());
        assertEquals("Profile info updated", ShadowToast.getTextOfLatestToast());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The toolbar's settings item must start SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheProfileBeforeItLoadsCrashesNothing() {
        Fixtures.write("categories", Arrays.asList("Food", "Fashion"));
        Fixtures.write("cities", Arrays.asList("Jakarta", "Bandung"));
        Fixtures.member(user.getUid(), "Budi", "Butik Budi", "Fashion", "Bandung", true, true);
        // Giving the member a photo URL gives the profile a picture to load, which is still
        // pending when the tab is left.
        Fixtures.write("members/" + user.getUid() + "/photoUrl", "file:///budi.png");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_profile).performClick();
        // Switching to the feed before idle() makes the profile's pending loads finish after its
        // views are gone; the test passes only if nothing throws.
        a.findViewById(R.id.nav_feed).performClick();
        Fixtures.idle();
        assertNull(a.findViewById(R.id.first_name));
    }

    @Test
    public void newPasswordIsStoredAndTheUserSignsInAgainWithIt() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The new-password field is revealed only after this click.
        a.findViewById(R.id.change_password_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.newPassword).getVisibility());
        ((EditText) a.findViewById(R.id.newPassword)).setText("barubaru1");
        a.findViewById(R.id.changePass).performClick();
        Fixtures.idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After the change the user is signed out, and the settings screen finishes behind
        // LoginActivity.
        assertTrue(a.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("budi@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("rahasia1");
        login.findViewById(R.id.btn_sign_in).performClick();
        Fixtures.idle();
        // The stub rejects the old password because updatePassword replaced it on the same
        // FirebaseUser object.
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ((EditText) login.findViewById(R.id.et_password)).setText("barubaru1");
        login.findViewById(R.id.btn_sign_in).performClick();
        Fixtures.idle();
        // assertSame holds because the stub keeps one FirebaseUser per email and returns it on
        // each sign-in.
        assertSame(user, FirebaseAuth.getInstance().getCurrentUser());
        // This test writes no member record, and sign-in leads on to completing the profile.
        assertEquals(CompleteProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAndShortPasswordsAreRefused() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.change_password_button).performClick();
        EditText newPassword = a.findViewById(R.id.newPassword);
        // Two spaces count as empty, so the text is trimmed before the empty check.
        newPassword.setText("  ");
        a.findViewById(R.id.changePass).performClick();
        Fixtures.idle();
        assertEquals("Enter password", newPassword.getError().toString());

        // Five characters, one under the six-character minimum.
        newPassword.setText("abc12");
        a.findViewById(R.id.changePass).performClick();
        Fixtures.idle();
        assertEquals("Password too short, enter minimum 6 characters", newPassword.getError().toString());
        // Neither refusal may sign the user out or leave the screen.
        assertSame(user, FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void signOutOpensLoginInPlaceOfTheOldScreens() {
        // Ani's record starts with the activation flag false.
        Fixtures.member("u2", "Ani", "Ani Bakery", "Food", "Bandung", true, false);
        Intent chat = new Intent().putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, "u2");
        // The chat screen is created and destroyed while CreatePostActivity stays open, leaving
        // listeners from both in different states at sign-out.
        Robolectric.buildActivity(ChatActivity.class, chat).setup().destroy();
        Robolectric.buildActivity(CreatePostActivity.class).setup(); // still open beneath
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fixtures.idle();
        a.findViewById(R.id.sign_out_button).performClick();
        Fixtures.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality: LoginActivity must start a new task that clears the old screens, with no
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // Activating u2 after sign-out must not reach a listener that crashes without a signed-in
        // user.
        Fixtures.member("u2", "Ani", "Ani Bakery", "Food", "Bandung", true, true); // activating u2 crashes nothing
    }
}
