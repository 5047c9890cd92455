/*
 * Shows Post cards from the post_card layout, backed by live Firebase Realtime Database data. Each
 * bind first drops the holder's earlier listeners, then attaches three new ones: the current
 * user's like entry drives the heart icon, the whole likes node drives the count, and the author's
 * members record fills the header. The card's buttons toggle the like, open PostDetailActivity,
 * open a full-screen image viewer, or show a menu that offers edit and delete on the user's own
 * posts and messaging and business viewing on others' posts. onViewRecycled releases the listeners
 * again. The list-editing methods never notify RecyclerView, so callers must do that after using
 * them.
 */
package id.garderio.garderio.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.choota.dev.ctimeago.TimeAgo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stfalcon.frescoimageviewer.ImageViewer;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.BusinessDetailActivity;
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.Post;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.MyViewHolder> {

    /**
     * Kept as the caller's reference. A null list counts as empty, and the add and replace methods
     * create an ArrayList when it is null.
     */
    private List<Post> postList;
    /**
     * Used as the Context for Glide, intents, dialogs and popup menus, and as the locale source
     * for TimeAgo.
     */
    private AppCompatActivity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView memberImage;
        public TextView memberName;
        public TextView memberBusinessName;
        public TextView postTime;
        public TextView postDescription;
        public ImageView postImage;
        public ImageView btnMore;
        public ImageButton like;
        public TextView likeCount;
        public ImageButton comment;
        // The live listeners for the post this card shows, dropped when it shows another.
        private DatabaseReference likeRef;
        private DatabaseReference likesRef;
        private DatabaseReference memberRef;
        private ValueEventListener likeListener;
        private ValueEventListener likeCountListener;
        private ValueEventListener memberListener;

        public MyViewHolder(View itemView) {
            super(itemView);
            memberImage = (ImageView) itemView.findViewById(R.id.member_image);
            memberName = (TextView) itemView.findViewById(R.id.member_name);
            memberBusinessName = (TextView) itemView.findViewById(R.id.business_name);
            postTime = (TextView) itemView.findViewById(R.id.post_time);
            postDescription = (TextView) itemView.findViewById(R.id.post_description);
            postImage = (ImageView) itemView.findViewById(R.id.post_image);
            btnMore = (ImageView) itemView.findViewById(R.id.bt_more);
            like = (ImageButton) itemView.findViewById(R.id.like);
            likeCount = (TextView) itemView.findViewById(R.id.like_count);
            comment = (ImageButton) itemView.findViewById(R.id.comment);
        }

        /**
         * Detaches all three live listeners. All three are assigned in the same bind of a non-null
         * post, so a non-null likeListener means the other references are set too.
         */
        private void release() {
            if (likeListener != null) {
                likeRef.removeEventListener(likeListener);
                likesRef.removeEventListener(likeCountListener);
                memberRef.removeEventListener(memberListener);
            }
        }
    }

    public PostAdapter(AppCompatActivity activity, List<Post> postsList) {
        this.activity = activity;
        this.postList = postsList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Post post = postList.get(position);
        // Must run before the new listeners are attached. Without it, a reused holder would also
        // keep receiving updates for the post it showed before and overwrite this card's icon,
        // count and header.
        holder.release();

        if (post != null) {
            holder.postTime.setText(
                    new TimeAgo().locale(activity)
                            .getTimeAgo(new Date(post.getCreatedAt())));
            holder.postDescription.setText(post.getDescription());
            // Only the first image appears on the card, with a placeholder shown while loading and
            // on error.
            if (post.getImages() != null && post.getImages().size() > 0) {
                Glide.with(activity)
                        .load(post.getImages().get(0))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder_image)
                                .error(R.drawable.placeholder_image))
                        .into(holder.postImage);
                // Visibility is set in both branches because holders are reused, so a card without
                // images must hide an image view that a previous post made visible.
                holder.postImage.setVisibility(View.VISIBLE);
            } else {
                holder.postImage.setVisibility(View.GONE);
            }
            //like
            holder.likeRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).child("likes").child(FirebaseHelper.getUser().getUid());
            holder.likeListener = holder.likeRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any value stored under the user's uid counts as liked, and no value counts
                    // as not liked.
                    holder.like.setBackgroundResource(dataSnapshot.getValue() != null ?
                            R.drawable.ic_favorite_black_24px :
                            R.drawable.ic_favorite_border_black_24px);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            //like count
            holder.likesRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).child("likes");
            holder.likeCountListener = holder.likesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // One child per liking user, so three users' entries under likes display as "3
                    // likes".
                    holder.likeCount.setText(dataSnapshot.getChildrenCount() + " likes");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the user's like entry once and writes the opposite state. The two live
                    // listeners above then update the icon and the count, so this handler changes
                    // no views itself.
                    FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).child("likes").child(FirebaseHelper.getUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing value means the post is not yet liked, so this tap adds a
                            // like by storing the uid under its own key. Otherwise the tap removes
                            // that entry.
                            boolean isLike = dataSnapshot.getValue() == null;
                            if (isLike) {
                                FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).child("likes").child(FirebaseHelper.getUser().getUid()).setValue(FirebaseHelper.getUser().getUid());
                            } else {
                                FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).child("likes").child(FirebaseHelper.getUser().getUid()).removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                }
            });

            holder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    // Post must be Serializable or Parcelable to travel as an extra.
                    intent.putExtra(PostDetailActivity.POST_EXTRA, post);
                    activity.startActivity(intent);
                }
            });


            // The viewer receives the full image list, while the card shows only the first image.
            // The check repeats the bind-time test because the listener reads the captured post at
            // tap time.
            holder.postImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.getImages() != null && post.getImages().size() > 0) {
                        new ImageViewer.Builder<>(activity, post.getImages())
                                .hideStatusBar(false)
                                .allowZooming(true)
                                .allowSwipeToDismiss(true)
                                .show();
                    }
                }
            });

            holder.btnMore.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(holder.btnMore, post);
                    }
                }
            );
            // Author details come from members/<memberId> and refresh whenever that node changes.
            // An author without a record leaves the header as it is.
            holder.memberRef = FirebaseDatabase.getInstance()
                    .getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                    .child(post.getMemberId());
            // Fires once with the current data and again on every change to the member node. Each
            // firing reloads the avatar and rebinds the header taps to that snapshot of members.
            holder.memberListener = holder.memberRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final Members members = dataSnapshot.getValue(Members.class);
                            if (members == null) {
                                return;
                            }
                            Glide.with(activity)
                                    .load(members.getPhotoUrl())
                                    .apply(new RequestOptions()
                                            .circleCrop()
                                            .placeholder(R.drawable.ic_account_circle_black_24px)
                                            .error(R.drawable.ic_account_circle_black_24px))
                                    .thumbnail(0.1f)
                                    .into(holder.memberImage);
                            // Avatar and name taps open the author's first business only. When the
                            // author has no business, the tap does nothing.
                            holder.memberImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (members.getBusiness() != null && members.getBusiness().size() > 0) {
                                        Intent intent = new Intent(activity, BusinessDetailActivity.class);
                                        Business business = members.getBusiness().get(0);
                                        // The member is attached to the business before it goes
                                        // into the extra, so BusinessDetailActivity receives the
                                        // owner along with the business.
                                        business.setMembers(members);
                                        intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                            holder.memberName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (members.getBusiness() != null && members.getBusiness().size() > 0) {
                                        Intent intent = new Intent(activity, BusinessDetailActivity.class);
                                        Business business = members.getBusiness().get(0);
                                        business.setMembers(members);
                                        intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                            holder.memberName.setText(
                                members.getFirstName() + " " +
                                        members.getLastName());

                            // The business name is empty when the author has no business.
                            if (members.getBusiness() != null && members.getBusiness().size() > 0) {
                                holder.memberBusinessName.setText(
                                        members.getBusiness().get(0).getBusinessName());
                            } else {
                                holder.memberBusinessName.setText("");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

        }

    }

    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu(View view, Post post) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_post, popup.getMenu());
        // A post is the user's own when its memberId equals the signed-in uid. Own posts show
        // delete and edit, and other posts show message and view-business, so the two pairs never
        // appear together.
        boolean isMine = post.getMemberId().equals(FirebaseHelper.getUser().getUid());
        popup.getMenu().findItem(R.id.action_delete).setVisible(isMine);
        popup.getMenu().findItem(R.id.action_edit).setVisible(isMine);
        popup.getMenu().findItem(R.id.action_send_message).setVisible(!isMine);
        popup.getMenu().findItem(R.id.action_view_business).setVisible(!isMine);
        // A new listener per popup carries this post, so the menu actions act on the card that was
        // tapped.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(post));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private Post post;

        public MyMenuItemClickListener(Post post) {
            this.post = post;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    // The post node is removed only after the positive button is pressed. The
                    // negative button has a null listener and just closes the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Really Delete?")
                            .setMessage("Are you sure you want to delete?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_POSTS).child(post.getPostId()).removeValue();
                                }
                            })
                            .create()
                            .show();
                    return true;
                case R.id.action_edit:
                    Intent intent = new Intent(activity, CreatePostActivity.class);
                    // Only the post id is passed. The post itself is not put in the intent.
                    intent.putExtra(CreatePostActivity.POST_ID, post.getPostId());
                    activity.startActivity(intent);
                    return true;
                case R.id.action_send_message:
                    Intent intentMessage = new Intent(activity, ChatActivity.class);
                            // The author's member id is handed to ChatActivity as the message
                            // recipient.
                            intentMessage.putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, post.getMemberId());
                    activity.startActivity(intentMessage);
                    return true;

                case R.id.action_view_business:
                    // Fetches the author's record once instead of reusing the card's live header
                    // data. Nothing happens if the record is missing or lists no business.
                    FirebaseDatabase.getInstance()
                            .getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                            .child(post.getMemberId())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    final Members members = dataSnapshot.getValue(Members.class);
                                    if (members != null && members.getBusiness() != null && members.getBusiness().size() > 0) {
                                        Intent intent = new Intent(activity, BusinessDetailActivity.class);
                                        Business business = members.getBusiness().get(0);
                                        // The business list is cleared on the member before it is
                                        // attached. This keeps the Business in the extra from
                                        // holding a member that again holds the business list
                                        // containing that same business.
                                        members.setBusiness(null);
                                        business.setMembers(members);
                                        intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                                        activity.startActivity(intent);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                    return true;
                default:
            }
            // Unknown item ids fall through to here and return false, so the click is not reported
            // as handled.
            return false;
        }
    }

    /**
     * A card leaving the list drops its listeners; the host lets go of every card by setting a null
     * adapter.
     */
    @Override
    public void onViewRecycled(MyViewHolder holder) {
        holder.release();
    }

    @Override
    public int getItemCount() {
        return postList == null ? 0 : postList.size();
    }

    /**
     * Returns -1 for a null id or an empty or null list. Posts with a null id are skipped instead
     * of compared, and the first match wins.
     */
    public int indexOf(String postId) {
        if(postId == null || postList == null || postList.size() == 0){
            return -1;
        }
        for (int i = 0 ; i < getItemCount();i++) {
            if(postList.get(i).getPostId() != null &&
                    postList.get(i).getPostId().equals(postId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An out-of-range index is silently ignored. On success the list shrinks, but RecyclerView is
     * not notified here.
     */
    public void remove(int index) {
        try {
            postList.remove(index);
        } catch(IndexOutOfBoundsException e) {

        }
    }

    /**
     * Appends to the end and creates the list if it is null. No notify call is made.
     */
    public void add(Post post) {
            if(postList == null){
                postList = new ArrayList<>();
            }
            postList.add(post);
    }

    /**
     * The index must lie between 0 and the current size inclusive. Otherwise List.add throws
     * IndexOutOfBoundsException to the caller.
     */
    public void add(Post post,int index) {
        if(postList == null){
            postList = new ArrayList<>();
        }
        postList.add(index,post);
    }

    /**
     * An index in range overwrites that position. Any other index, including -1 from indexOf,
     * inserts the post at the top instead; for example, with three posts and index 5, the post
     * becomes position 0 and the list grows to four.
     */
    public void replace(Post post, int index) {
        if(postList == null){
            postList = new ArrayList<>();
        }
        if(index >= 0 && index < getItemCount()) {
            postList.set(index,post);
        } else {
            postList.add(0,post);
        }
    }

    /**
     * Swaps the list reference without notifying, and the adapter does not copy the new list.
     */
    public void setData(List<Post> postList) {
        this.postList = postList;
    }
}
