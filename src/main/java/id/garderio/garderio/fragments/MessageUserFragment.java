/*
 * Listens to the current user's node under chats for as long as the fragment has a view. Each
 * added child key is taken as a member id: that member's record is read once, given the id and
 * added to the adapter. A removed key is removed from the adapter by the same id. The listener is
 * attached in onCreateView and detached in onDestroyView. onDestroyView also clears the adapter,
 * so member reads that answer later change nothing. The member reads are independent, so rows may
 * appear in a different order from the chat keys.
 */
package id.garderio.garderio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.adapter.MessageUserAdapter;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;

/**
 * The conversations: one row per member under "chats/<currentUid>", added when the conversation
 * appears and removed when it goes.
 */
public class MessageUserFragment extends Fragment {

    private MessageUserAdapter adapter;
    private RecyclerView recyclerView;
    private DatabaseReference chatsRef;
    private ChildEventListener chatsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_user, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        adapter = new MessageUserAdapter(new ArrayList<Members>(), getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Needs a signed-in user. The reference and the listener are kept in fields so that
        // onDestroyView can detach exactly this listener.
        chatsRef = FirebaseDatabase.getInstance().getReference("chats").child(FirebaseHelper.getUser().getUid());
        chatsListener = chatsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The chat key is used as a key under members, so each row shows the member's
                // record rather than the chat data itself.
                FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                        .child(dataSnapshot.getKey())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot memberSnapshot) {
                                Members member = memberSnapshot.getValue(Members.class);
                                // adapter is null once the view is destroyed, so a read that
                                // answers afterwards is dropped instead of touching a detached
                                // list. A missing member record adds no row.
                                if (member != null && adapter != null) {
                                    // The id is taken from the snapshot key. onChildRemoved passes
                                    // the same key to remove the row.
                                    member.setMemberId(memberSnapshot.getKey());
                                    adapter.add(member);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only the key is passed, the same value that was set as memberId when the row was
                // added.
                adapter.remove(dataSnapshot.getKey());
            }

            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override public void onCancelled(DatabaseError databaseError) {}
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching first stops further onChildAdded and onChildRemoved calls once the view is
        // gone.
        chatsRef.removeEventListener(chatsListener);
        // Setting no adapter recycles the rows, which drops their listeners.
        recyclerView.setAdapter(null);
        adapter = null;
    }
}
