package id.garderio.garderio;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: a clean database and account store, signing in, and writing data through
 * the database's own API as the administrator or another member would.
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
}
