/*
 * Shows a live feed of every post under the posts node and opens the post-creation screen from a
 * button. onCreateView sets up an empty list and a spinner, then loadData attaches one child
 * listener to the whole node. Each callback maps the snapshot to a Post, takes the post's id from
 * the snapshot key, and adds, replaces or removes the matching card. onDestroyView detaches that
 * listener, so each new view starts again from an empty list.
 */
package id.garderio.garderio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.adapter.PostAdapter;
import id.garderio.garderio.models.Post;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment {

    private static final int TOTAL_ITEMS_TO_LOAD = 10;

    private RecyclerView recyclerView;
    private PostAdapter postAdapter;
    private int mCurrentPage = 1;
    private Button addPostButton;
    private ProgressBar progressBar;
    private DatabaseReference mDatabase;
    private ChildEventListener postListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

         recyclerView = (RecyclerView) view.findViewById(R.id.post_recycler_view);
         addPostButton = (Button) view.findViewById(R.id.add_new_post);
         addPostButton.setOnClickListener(onAddPost);
         progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        List<Post> postList = new ArrayList<>();
        postAdapter = new PostAdapter((AppCompatActivity) getActivity(), postList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(postAdapter);

        // The spinner is hidden by whichever listener callback fires first, including onCancelled;
        // if no callback ever fires, it stays visible.
        progressBar.setVisibility(View.VISIBLE);

        loadData();

        return  view;
    }

    private void loadData(){
        mDatabase = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS);

        postListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                progressBar.setVisibility(View.GONE);
                Post post = dataSnapshot.getValue(Post.class);
                // The id comes from the snapshot key, not from the stored value, and every
                // callback below matches cards by it.
                post.setPostId(dataSnapshot.getKey());
                // Each new post is inserted at position 0, so the feed shows posts in the reverse
                // of the order the database reports them; a key that is already listed is ignored.
                if (postAdapter.indexOf(post.getPostId()) == -1) {
                    postAdapter.add(post, 0);
                    postAdapter.notifyItemInserted(0);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                progressBar.setVisibility(View.GONE);
                Post post = dataSnapshot.getValue(Post.class);
                post.setPostId(dataSnapshot.getKey());

                int index = postAdapter.indexOf(post.getPostId());
                // An id that indexOf cannot find gives -1, so the event is dropped instead of
                // touching a wrong row.
                if (index >= 0 && index < postAdapter.getItemCount()) {
                    postAdapter.replace(post, index);
                    postAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                progressBar.setVisibility(View.GONE);
                Post post = dataSnapshot.getValue(Post.class);
                post.setPostId(dataSnapshot.getKey());

                int index = postAdapter.indexOf(post.getPostId());
                if (index >= 0 && index < postAdapter.getItemCount()) {
                    postAdapter.remove(index);
                    postAdapter.notifyItemRemoved(index);
                }
            }

            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {progressBar.setVisibility(View.GONE);}
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
            }
        };
        mDatabase.addChildEventListener(postListener);
    }

    /**
     * The posts listener and the cards' listeners go with the view; a new view adds its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loadData always sets mDatabase during onCreateView, so it is non-null here; the same
        // listener instance has to be passed for the removal to take effect.
        mDatabase.removeEventListener(postListener);
        recyclerView.setAdapter(null);
    }

    private View.OnClickListener onAddPost = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Posting happens in a separate activity; the new post reaches this list through
            // onChildAdded, not through an activity result.
            Intent intent = new Intent(getContext(), CreatePostActivity.class);
            startActivity(intent);
        }
    };
}
