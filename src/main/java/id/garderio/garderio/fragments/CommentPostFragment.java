/*
 * Shows the comments of one post in a dialog and lets the signed-in user add a comment.
 * onCreateView builds an empty list, then loadData attaches a child listener to the post's
 * comments node, and that listener adds, replaces or removes rows as the database reports changes.
 * The send button writes a new comment to the same node but never touches the adapter, so the new
 * row arrives through that listener. onDestroyView detaches the listener again.
 */
package id.garderio.garderio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.adapter.CommentPostAdapter;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.CommentPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentPostFragment extends DialogFragment {

    RecyclerView rv;
    CommentPostAdapter adapter;
    String postId;
    EditText chatEdit;
    ImageButton btnComment;
    DatabaseReference mDatabase;
    ChildEventListener commentListener;

    /**
     * Must be called before the view is created, because onCreateView reads postId once to attach
     * the listener and a later value never attaches it. The id is kept in the saved state, so a
     * recreated dialog shows the same post.
     */
    public void setPostId(String postId) {
        this.postId = postId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment rebuilt by the system gets a non-null bundle, and the saved id then
        // restores the field on the new instance.
        if (savedInstanceState != null) {
            postId = savedInstanceState.getString("postId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("postId", postId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment_post, container, false);

        rv = (RecyclerView) v.findViewById(R.id.list_comment);
        chatEdit = (EditText) v.findViewById(R.id.chat_message_view);
        btnComment = (ImageButton) v.findViewById(R.id.chat_send_btn);

        // The list starts empty and is filled only by the listener that loadData attaches.
        List<CommentPost> commentList = new ArrayList<>();
        adapter = new CommentPostAdapter(commentList, getContext());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);

        // loadData must run after adapter is assigned, because the listener callbacks dereference
        // it and the database may deliver children it already holds right away.
        loadData();

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a post id is known, and text that is empty or only
                // whitespace is not sent; non-blank text is stored as typed, without trimming.
                if(postId != null){
                    String txt = chatEdit.getText().toString();
                    if(txt != null && !txt.trim().isEmpty()){
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(postId).child("comments");

                        CommentPost commentPost = new CommentPost();
                        commentPost.setMemberId(FirebaseHelper.getUser().getUid());
                        commentPost.setPostId(postId);
                        // push().getKey() only generates a unique child key on the client; nothing
                        // is written until updateChildren below.
                        commentPost.setCommentId(ref.push().getKey());
                        commentPost.setContent(txt);
                        Map<String, Object> postValues = commentPost.toMap();

                        // Keying the update by the new id writes the whole comment under that key
                        // only, so key k1 becomes posts/<postId>/comments/k1 and other comments
                        // are left as they are.
                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put(commentPost.getCommentId(), postValues);

                        ref.updateChildren(childUpdates);

                        // The box is cleared as soon as the write is issued, without waiting for
                        // it to complete or checking whether it failed.
                        chatEdit.setText("");
                    }
                }
            }
        });

        return v;
    }

    private void loadData() {
        commentListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);
                // Duplicates are matched by the commentId inside the stored value, not by the
                // snapshot key, and an id already listed is skipped.
                if (adapter.indexOf(comment.getCommentId()) == -1) {
                    adapter.add(comment);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);

                int index = adapter.indexOf(comment.getCommentId());
                // An id that is not listed gives -1, so this check drops events for comments that
                // are not in the list.
                if (index >= 0 && index < adapter.getItemCount()) {
                    adapter.replace(comment, index);
                    adapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);

                int index = adapter.indexOf(comment.getCommentId());
                if (index >= 0 && index < adapter.getItemCount()) {
                    adapter.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }

            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override public void onCancelled(DatabaseError databaseError) {}
        };
        // With no post id the listener is built but never attached, and mDatabase stays null,
        // which onDestroyView checks for.
        if (postId != null) {
            mDatabase = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(postId).child("comments");
            mDatabase.addChildEventListener(commentListener);
        }
    }

    /**
     * The comments listener and the rows' listeners go with the view; a new view adds its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDatabase != null) {
            mDatabase.removeEventListener(commentListener);
        }
        rv.setAdapter(null);
    }
}
