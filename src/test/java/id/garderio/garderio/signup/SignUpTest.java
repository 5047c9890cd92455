/*
 * Robolectric tests of the sign-up path. CompleteProfileActivity prefills the form from the
 * account and the seeded lists, refuses bad fields, saves the member with photos and moves to
 * payment. Gallery pictures are added only once storage permission is granted.
 * MembershipPaymentActivity shows the price and stores a receipt, and PendingMembershipActivity
 * waits until has_activate is set. setUp signs in, seeds categories and cities and grants storage
 * permission, so a test needing the permission denied must revoke it before building its activity.
 */
package id.garderio.garderio.signup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import id.garderio.garderio.Fixtures;
import id.garderio.garderio.R;
import id.garderio.garderio.activities.CompleteProfileActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.MembershipPaymentActivity;
import id.garderio.garderio.activities.PendingMembershipActivity;
import id.garderio.garderio.fragments.FormProfileFragment;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.MembershipInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Signed in by setUp; its uid keys members/<uid> in every assertion.
     */
    private FirebaseUser user;

    @Before
    public void setUp() {
        Fixtures.reset();
        user = Fixtures.signIn("budi@example.com", "rahasia1");
        Fixtures.write("categories", Arrays.asList("Food", "Fashion"));
        Fixtures.write("cities", Arrays.asList("Jakarta", "Bandung"));
        // Granted by default so picking gallery pictures goes ahead; the permission test denies it
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Casts without a check, so the id must name an EditText in the current layout.
     */
    private static void type(CompleteProfileActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits (bounded) for Glide to put a picture in the view. */
    private static boolean shows(ImageView view) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. Real sleeping is needed because the picture is
        // loaded off the main thread, and idle() then runs whatever was posted back to it.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            Fixtures.idle();
        }
        return view.getDrawable() != null;
    }

    @Test
    public void completeProfileSavesTheMemberAndGoesToPayment() throws Exception {
        CompleteProfileActivity a = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        Fixtures.idle();
        FormProfileFragment form = (FormProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.form_fragment);
        // The email field is prefilled from the signed-in account.
        assertEquals("budi@example.com", form.emailAddress.getText().toString());
        // Position 1 is Fashion because the seeded order is Food, Fashion.
        assertEquals("Fashion", form.businessCategory.getItemAtPosition(1));
        assertEquals(2, form.businessCity.getCount());

        type(a, R.id.first_name, "Budi");
        type(a, R.id.last_name, "Santoso");
        type(a, R.id.phone_number, "08123456789");
        type(a, R.id.business_name, "Warung Budi");
        type(a, R.id.business_address, "Jl. Merdeka 1");
        type(a, R.id.business_description, "Home cooking");
        // Index 1 of Jakarta, Bandung selects Bandung, which the saved business must carry.
        form.businessCity.setSelection(1);

        a.findViewById(R.id.profile_image).performClick();
        Fixtures.pick(a, 0);
        RecyclerView gallery = a.findViewById(R.id.image_gallery_recycler_view);
        // Position 0 holds the add button, so a picked picture appears at position 1.
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_add).performClick();
        Fixtures.pick(a, 0);
        // Laying the list out in a 1080×300 box makes it bind the new item, so
        // findViewHolderForAdapterPosition(1) has a holder to return.
        gallery.layout(0, 0, 1080, 300);
        assertTrue(shows((ImageView) gallery.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbImage)));

        a.findViewById(R.id.next_button).performClick();
        Fixtures.idle();

        Members saved = Fixtures.read("members/" + user.getUid(), Members.class);
        assertEquals("Budi", saved.getFirstName());
        // The profile photo is saved as a URI whose path is an existing local file.
        assertTrue(new File(Uri.parse(saved.getPhotoUrl()).getPath()).isFile());
        assertEquals(1, saved.getBusiness().size());
        Business business = saved.getBusiness().get(0);
        assertEquals("Bandung", business.getCity());
        // The stored gallery starts with the adapter's item 1; the add cell at position 0 is not
        // stored.
        assertEquals(form.galleryAdapter.getData().get(1).getImageUrl(), business.getPhotoGallery().get(0));
        assertEquals(MembershipPaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void completeProfileRefusesBadFieldsAndSavesNothing() {
        CompleteProfileActivity a = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        Fixtures.idle();
        // This address has no dot after the @, and it is refused along with the empty first and
        // business names.
        type(a, R.id.email_address, "budi@example");
        a.findViewById(R.id.next_button).performClick();
        Fixtures.idle();

        assertEquals("Enter First Name", ((EditText) a.findViewById(R.id.first_name)).getError().toString());
        assertEquals("Enter Email Address", ((EditText) a.findViewById(R.id.email_address)).getError().toString());
        assertEquals("Enter Business Name", ((EditText) a.findViewById(R.id.business_name)).getError().toString());
        // A refused form must write no member and must not leave the screen.
        assertNull(Fixtures.read("members/" + user.getUid(), Members.class));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void galleryPictureUploadsOnceTheStoragePermissionIsGranted() throws Exception {
        // Denied before the activity is built, so the first pick meets a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompleteProfileActivity a = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        Fixtures.idle();
        FormProfileFragment form = (FormProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.form_fragment);
        RecyclerView gallery = a.findViewById(R.id.image_gallery_recycler_view);
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_add).performClick();
        Fixtures.pick(a, 0);
        // Still 1, only the add cell: the picked picture waits for the permission.
        assertEquals(1, form.galleryAdapter.getItemCount());

        // The grant is recorded before the result is delivered, as it would be after a real grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(300, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Fixtures.idle();
        // 2 = the add cell plus the picture picked while the permission was denied.
        assertEquals(2, form.galleryAdapter.getItemCount());
    }

    @Test
    public void paymentShowsThePriceAndSubmitsTheReceipt() throws Exception {
        // A member who has neither paid nor been activated.
        Fixtures.member(user.getUid(), "Budi", "Warung Budi", "Food", "Jakarta", false, false);
        MembershipInfo info = new MembershipInfo();
        info.setPrice(150000);
        info.setDescription_1("One year of membership");
        info.setDescription_2("Transfer to BCA 123");
        Fixtures.write("membership_info", info);
        MembershipPaymentActivity a = Robolectric.buildActivity(MembershipPaymentActivity.class).setup().get();
        Fixtures.idle();
        String price = ((TextView) a.findViewById(R.id.price)).getText().toString();
        // 150000 must show with an Rp prefix and a dot as the thousands separator, "150.000".
        assertTrue(price, price.startsWith("Rp") && price.contains("150.000"));
        assertEquals("One year of membership", ((TextView) a.findViewById(R.id.description_1)).getText().toString());
        assertEquals("Transfer to BCA 123", ((TextView) a.findViewById(R.id.description_2)).getText().toString());
        Button submit = a.findViewById(R.id.submit_button);
        // Submit stays disabled until a receipt picture is attached.
        assertFalse(submit.isEnabled());

        a.findViewById(R.id.attach_file).performClick();
        Fixtures.pick(a, 0);
        assertTrue(submit.isEnabled());
        submit.performClick();
        Fixtures.idle();

        String receipt = Fixtures.read("members/" + user.getUid() + "/membership_image", String.class);
        assertTrue(new File(Uri.parse(receipt).getPath()).isFile());
        // Submitting stores the receipt as a local file URI and marks the membership as paid.
        assertEquals(Boolean.TRUE, Fixtures.read("members/" + user.getUid() + "/has_pay_membership", Boolean.class));
        assertEquals(PendingMembershipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pendingMembershipWaitsForTheAdministrator() {
        // Paid but not yet activated, so the screen must stay.
        Fixtures.member(user.getUid(), "Budi", "Warung Budi", "Food", "Jakarta", true, false);
        PendingMembershipActivity a = Robolectric.buildActivity(PendingMembershipActivity.class).setup().get();
        Fixtures.idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        Fixtures.write("members/" + user.getUid() + "/has_activate", true);
        // No idle() comes first, so MainActivity must already be started by the time the write
        // returns.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
