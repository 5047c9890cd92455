/*
 * Shows one post with its author, its likes and a live comment thread, and lets the signed-in user
 * like, unlike and comment. The post arrives as a Parcelable intent extra; onCreate wires the
 * views, then bindPost fills the header and attaches live database listeners for the like icon,
 * like count and author, and loadComment attaches a child listener that feeds the comment adapter.
 * The send button and like button only write to the database; the listeners then redraw the screen
 * from what was written. Each listener and its reference are kept in fields so onDestroy can
 * detach them.
 */
package id.garderio.garderio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.choota.dev.ctimeago.TimeAgo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stfalcon.frescoimageviewer.ImageViewer;

import id.garderio.garderio.R;
import id.garderio.garderio.adapter.CommentPostAdapter;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.CommentPost;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.Post;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Post detail screen; it needs a Post extra under POST_EXTRA and a signed-in user, since the
 * current user's uid is read for likes and comments.
 */
public class PostDetailActivity extends AppCompatActivity {
    /**
     * Key used both for the starting intent extra and for the saved-state bundle entry.
     */
    public static final String POST_EXTRA = "id.garderio.garderio.activities.PostDetailActivity.POST_EXTRA";

    ImageButton btnComment;
    EditText chatEdit;
    RecyclerView rv;

    CommentPostAdapter adapter;

    ImageView memberImage, postImage;
    TextView memberName, memberBusinessName, postTime, postDescription, likeCount;
    ImageButton like;
    Post post;
    // The screen's live listeners, dropped when it is destroyed.
    DatabaseReference likeRef, likesRef, memberRef, commentsRef;
    ValueEventListener likeListener, likeCountListener, memberListener;
    ChildEventListener commentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // Every later step reads post, so bindPost and loadComment run only after this extra is
        // read.
        post = getIntent().getParcelableExtra(POST_EXTRA);

        rv = (RecyclerView) findViewById(R.id.list_comment);
        chatEdit = (EditText) findViewById(R.id.chat_message_view);

        btnComment = (ImageButton) findViewById(R.id.chat_send_btn);

        // The adapter starts empty and is filled only by the comment listener's callbacks.
        List<CommentPost> commentList = new ArrayList<>();

        adapter = new CommentPostAdapter(commentList, this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off so the comment list scrolls together with the surrounding
        // layout rather than on its own.
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);

        memberImage = (ImageView) findViewById(R.id.member_image);
        memberName = (TextView) findViewById(R.id.member_name);
        memberBusinessName = (TextView) findViewById(R.id.business_name);
        postTime = (TextView) findViewById(R.id.post_time);
        postDescription = (TextView) findViewById(R.id.post_description);
        postImage = (ImageView) findViewById(R.id.post_image);
        like = (ImageButton) findViewById(R.id.like);
        likeCount = (TextView) findViewById(R.id.like_count);

        bindPost(post);

        // Comments are loaded after bindPost, so the header listeners are attached first.
        loadComment();

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(post != null) {
                    // Whitespace-only input is ignored; otherwise the text is stored untrimmed.
                    String txt = chatEdit.getText().toString();
                    if(txt != null && !txt.trim().isEmpty()) {
                        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS)
                                .child(post.getPostId()).child("comments");

                        CommentPost commentPost = new CommentPost();
                        commentPost.setMemberId(FirebaseHelper.getUser().getUid());
                        commentPost.setPostId(post.getPostId());
                        // push() creates a new unique child key locally, and that key becomes the
                        // comment id and the map key it is written under.
                        commentPost.setCommentId(mDatabase.push().getKey());
                        commentPost.setContent(txt);

                        Map<String, Object> postValues = commentPost.toMap();
                        Map<String, Object> childUpdates = new HashMap<>();

                        childUpdates.put(commentPost.getCommentId(), postValues);

                        // Only the comments node is touched, so existing comments are kept; the
                        // new comment reaches the list through onChildAdded in loadComment, not by
                        // adding it to the adapter here.
                        mDatabase.updateChildren(childUpdates);

                        // The box is cleared right away, without waiting for the write to finish.
                        chatEdit.setText("");
                    }
                }
            }
        });
    }

    /**
     * Fills the post header and attaches the like and author listeners; the post argument shadows
     * the field with the same value.
     */
    private void bindPost(final Post post) {
        // createdAt is turned into a Date, read as epoch milliseconds, and shown as relative time
        // in the device locale.
        postTime.setText(new TimeAgo().locale(this).getTimeAgo(new Date(post.getCreatedAt())));
        postDescription.setText(post.getDescription());

        // Only the first image is shown inline; the view is hidden when the post has no images.
        if(post.getImages() != null && post.getImages().size() > 0) {
            Glide.with(this).load(post.getImages().get(0))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_image)
                            .error(R.drawable.placeholder_image)).into(postImage);

            postImage.setVisibility(View.VISIBLE);
        } else {
            postImage.setVisibility(View.GONE);
        }

        // Each like is stored as likes/<uid> holding the uid, so whether this node exists tells if
        // the current user likes the post.
        likeRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId())
                .child("likes").child(FirebaseHelper.getUser().getUid());
        likeListener = likeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A filled heart means the user's like node exists, an outlined heart means it
                // does not; this runs again after every toggle.
                like.setBackgroundResource(dataSnapshot.getValue() != null ?
                        R.drawable.ic_favorite_black_24px :
                        R.drawable.ic_favorite_border_black_24px);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        likesRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId())
                .child("likes");
        likeCountListener = likesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The count is the number of children under likes, one per user, so three stored
                // uids show "3 likes".
                likeCount.setText(dataSnapshot.getChildrenCount() + " likes");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like state is read once at tap time rather than taken from the icon, so the
                // toggle follows what is stored.
                FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId())
                        .child("likes").child(FirebaseHelper.getUser().getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing node means this tap is a like; an existing one means it is an
                        // unlike.
                        boolean isLike = dataSnapshot.getValue() == null;
                        if(isLike) {
                            FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId())
                                    .child("likes").child(FirebaseHelper.getUser().getUid())
                                    .setValue(FirebaseHelper.getUser().getUid());
                        } else {
                            FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId())
                                    .child("likes").child(FirebaseHelper.getUser().getUid())
                                    .removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });

        postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(post.getImages() != null && post.getImages().size() > 0) {
                    // The full-screen viewer gets the whole image list, so all images can be
                    // swiped even though only the first is shown inline.
                    new ImageViewer.Builder<>(PostDetailActivity.this, post.getImages())
                            .hideStatusBar(false)
                            .allowZooming(true)
                            .allowSwipeToDismiss(true)
                            .show();
                }
            }
        });

        // The author is read from "members" by the post's member id. This listener runs again on
        // every change, rebinding views and click handlers. An author without a record leaves the
        // header empty.
        memberRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS).child(post.getMemberId());
        memberListener = memberRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Members members = dataSnapshot.getValue(Members.class);
                if (members == null) {
                    return;
                }

                Glide.with(PostDetailActivity.this).load(members.getPhotoUrl())
                        .apply(new RequestOptions()
                                .circleCrop()
                                .placeholder(R.drawable.ic_account_circle_black_24px)
                                .error(R.drawable.ic_account_circle_black_24px))
                        .thumbnail( 0.1f ).into(memberImage);

                memberImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the avatar or the name opens the author's first business, with
                        // the author attached to it; an author without a business does nothing on
                        // tap.
                        if(members.getBusiness() != null && members.getBusiness().size() > 0) {
                            Intent intent = new Intent(PostDetailActivity.this, BusinessDetailActivity.class);
                            Business business = members.getBusiness().get(0);
                            business.setMembers(members);
                            intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                            startActivity(intent);
                        }
                    }
                });

                memberName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(members.getBusiness() != null && members.getBusiness().size() > 0) {
                            Intent intent = new Intent(PostDetailActivity.this, BusinessDetailActivity.class);
                            Business business = members.getBusiness().get(0);
                            business.setMembers(members);
                            intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                            startActivity(intent);
                        }
                    }
                });

                memberName.setText(members.getFirstName() + " " + members.getLastName());
                // With no business the business name view is left as it was, not cleared.
                if(members.getBusiness() != null && members.getBusiness().size() > 0) {
                    memberBusinessName.setText(members.getBusiness().get(0).getBusinessName());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Streams the post's comments into the adapter; the listener is attached only when a post is
     * present.
     */
    private void loadComment() {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS)
                .child(post.getPostId()).child("comments");

        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);
                // The id check stops a comment already in the adapter from being added twice.
                if(adapter.indexOf(comment.getCommentId()) == -1) {
                    adapter.add(comment);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // A comment has changed, use the key to determine if we are displaying this
                // comment and if so displayed the changed comment.
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);
                int index = adapter.indexOf(comment.getCommentId());
                // The bounds check lets changes for comments not in the list pass without effect.
                if (index >= 0 && index < adapter.getItemCount()) {
                    adapter.replace(comment, index);
                    adapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A comment was removed, use the key to determine if we are displaying this
                // comment and if so remove it.
                CommentPost comment = dataSnapshot.getValue(CommentPost.class);
                int index = adapter.indexOf(comment.getCommentId());
                if (index >= 0 && index < adapter.getItemCount()) {
                    adapter.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // commentsRef and commentListener are set together, so onDestroy can use the null check on
        // commentListener to know both exist.
        if(post != null) {
            commentsRef = mDatabase;
            commentListener = mDatabase.addChildEventListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's listeners go with it, and its rows' with the adapter.
        likeRef.removeEventListener(likeListener);
        likesRef.removeEventListener(likeCountListener);
        memberRef.removeEventListener(memberListener);
        if (commentListener != null) {
            commentsRef.removeEventListener(commentListener);
        }
        // Detaching the adapter lets the list release its rows together with the screen.
        rv.setAdapter(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The post is saved under the same key as the intent extra, so a recreated screen can read
        // it back from either place.
        outState.putParcelable(POST_EXTRA, post);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.containsKey(POST_EXTRA)) {
            post = savedInstanceState.getParcelable(POST_EXTRA);
        }
    }
}
