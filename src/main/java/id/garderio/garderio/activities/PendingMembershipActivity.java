package id.garderio.garderio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.R;
import id.garderio.garderio.helper.FirebaseHelper;

public class PendingMembershipActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_membership);
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                .child(FirebaseHelper.getUser().getUid())
                .child("has_activate");
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean isActivate = dataSnapshot.getValue(Boolean.class);
                if(isActivate != null && isActivate.booleanValue()){
                    startActivity(new Intent(PendingMembershipActivity.this, MainActivity.class));
                    ref.removeEventListener(this);
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }



}
