/*
 * Base activity that keeps the signed-in user's member record in the public members field, and
 * offers a shared loading dialog and Firebase accessors. onCreate registers a listener on the
 * members node under the database root. Each change scans the children and stores the first record
 * whose member id matches the current user's uid, ignoring case, or null if none matches.
 * onDestroy removes the same listener, so subclasses must call super in both methods. The field is
 * filled asynchronously and is null until the first snapshot arrives.
 */
package id.garderio.garderio;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.models.Members;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;
    /**
     * Set on each members snapshot; it keeps its previous value when a snapshot arrives while no
     * one is signed in.
     */
    public Members members;
    private ValueEventListener membersListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        membersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stays null unless a matching child is found, so a snapshot with no match clears
                // members.
                Members tmp = null;
                // After a sign-out no record is the user's.
                if (getCurrentUser() == null) {
                    return;
                }
                String id = getCurrentUser().getUid();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Members m = null;
                    // Children that can't be converted to Members throw DatabaseException; it is
                    // caught and they are skipped like null values.
                    try {
                        m = ds.getValue(Members.class);
                    } catch (DatabaseException ex) {

                    }
                    if (m != null) {
                        if (m.getMemberId() != null) {
                            // Both ids are lowercased, so uid "AbC" matches member id "abc".
                            String lowerId = id.toLowerCase();
                            String lowerMId = m.getMemberId().toLowerCase();

                            if (lowerId.equals(lowerMId)) {
                                tmp = m;
                                // Stops at the first match; later children with the same id are
                                // ignored.
                                break;
                            }
                        }

                    }

                }
                members = tmp;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Listens on the whole members node, so any change to any member reruns the full scan.
        getDbRef().child(MainActivity.FIREBASE_FIELD_MEMBERS).addValueEventListener(membersListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal uses the same path and the same listener instance that onCreate registered.
        getDbRef().child(MainActivity.FIREBASE_FIELD_MEMBERS).removeEventListener(membersListener);
    }

    public void showProgressDialog() {
        // Created once and reused; it is not cancelable, so it stays up until hideProgressDialog
        // dismisses it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    public FirebaseUser getCurrentUser() {

        return FirebaseAuth.getInstance().getCurrentUser();

    }

    public DatabaseReference getDbRef() {

        // Child paths such as the members node are built from this root reference.
        return FirebaseDatabase.getInstance().getReference().getRoot();

    }
}
