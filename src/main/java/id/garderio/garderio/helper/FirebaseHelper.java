/*
 * Wraps Firebase access behind static methods: the database root, the current auth user, and a
 * one-time read of the members node. getMembers reports through its callback rather than a return
 * value, because the read completes asynchronously.
 */
package id.garderio.garderio.helper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.models.Members;

public class FirebaseHelper {

    private FirebaseHelper() {

    }

    // gets the dataReference
    public static DatabaseReference getDbRef() {
        // getRoot on the default reference gives the database root, and callers build paths from
        // it with child.
        return FirebaseDatabase.getInstance().getReference().getRoot();
    }

    public interface CallbackGetMembers {
        void onResult(Members member);
        void onError(DatabaseError err);
    }

    /**
     * Reads the whole members node once and scans every child for a memberId equal to uid,
     * ignoring case. The first match is passed to onResult, or null when none matches. A cancelled
     * read goes to onError instead.
     */
    public static void getMembers(final String uid, final CallbackGetMembers callback) {
        ValueEventListener memberListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Members member = null;
                for (DataSnapshot memberSnapshot : dataSnapshot.getChildren()) {
                    Members tmpMember = memberSnapshot.getValue(Members.class);
                    if (tmpMember.getMemberId() != null && tmpMember.getMemberId().toLowerCase().equals(uid.toLowerCase())) {
                        member = tmpMember;
                        break;
                    }
                }

                callback.onResult(member);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError(databaseError);
            }
        };

        getDbRef().child(MainActivity.FIREBASE_FIELD_MEMBERS).addListenerForSingleValueEvent(memberListener);
    }

    public static FirebaseUser getUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

}
