package id.garderio.garderio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: a clean database and account store, signing in, and writing data through
 * the database's own API as the administrator or another member would; reading data back, rows and
 * texts off the screen, and picking a picture as a user would.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static void reset() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static FirebaseUser signIn(String email, String password) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** A member with one business, stored under members/uid. */
    public static Members member(String uid, String firstName, String businessName, String category, String city,
                                 boolean paid, boolean active) {
        Business business = new Business();
        business.setBusinessName(businessName);
        business.setBusinessAddress("Jl. Merdeka 1");
        business.setBusinessDescription(businessName + " serves the city");
        business.setCategory(category);
        business.setCity(city);
        business.setPhotoGallery(new ArrayList<String>());
        Members m = new Members();
        m.setMemberId(uid);
        m.setFirstName(firstName);
        m.setLastName("Member");
        m.setEmailAddress(firstName.toLowerCase() + "@example.com");
        m.setPhoneNumber("08123456789");
        m.setHas_pay_membership(paid);
        m.setHas_activate(active);
        m.setBusiness(new ArrayList<>(Collections.singletonList(business)));
        write("members/" + uid, m);
        return m;
    }

    /** The data at path, read back through the database API. */
    public static DataSnapshot snapshot(String path) {
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return out[0];
    }

    public static Object read(String path) {
        return snapshot(path).getValue();
    }

    public static <T> T read(String path, Class<T> type) {
        return snapshot(path).getValue(type);
    }

    /** How many listeners the database holds now, as its stand-in counts them. */
    public static int listeners() {
        idle();
        Class<?> store = ReflectionHelpers.loadClass(Fixtures.class.getClassLoader(), "com.google.firebase.database.Store");
        return ReflectionHelpers.<List<?>>getStaticField(store, "registrations").size();
    }

    /** The list's row at position, after the pending callbacks and a layout pass. */
    public static View row(RecyclerView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** In the shown PickImage dialog: Gallery, then the gallery answers with a small real PNG of colour rgb. */
    public static void pick(FragmentActivity activity, int rgb) throws IOException {
        idle();
        ViewGroup dialog = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("PickImageDialog").getView();
        dialog.getChildAt(0).performClick(); // Gallery
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(png(rgb)));
        idle();
    }

    /** A small real PNG file of one colour (0xRRGGBB). */
    public static Uri png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", png);
        return Uri.fromFile(png);
    }
}
