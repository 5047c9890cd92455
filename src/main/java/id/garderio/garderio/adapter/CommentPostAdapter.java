/*
 * Lists comment posts, each showing its text, a relative time built from createdAt, and its
 * author's photo and full name. The author is looked up live: each bind attaches a Firebase value
 * listener on the member node named by the comment's memberId under
 * MainActivity.FIREBASE_FIELD_MEMBERS. The holder keeps that reference and listener so release can
 * detach them when the row is rebound or recycled. add, indexOf, remove and replace let the host
 * keep the list in step with database changes. Only add notifies the adapter, so after remove or
 * replace the host must notify it itself.
 */
package id.garderio.garderio.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import id.garderio.garderio.R;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.models.CommentPost;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentPostAdapter extends RecyclerView.Adapter<CommentPostAdapter.MyViewHolder> {

    private List<CommentPost> listData;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView memberImage;
        public TextView memberName;
        public TextView postDescription;
        public TextView postTime;
        // The live listener for the author this row shows, dropped when it shows another.
        private DatabaseReference memberRef;
        private ValueEventListener memberListener;

        public MyViewHolder(View itemView) {
            super(itemView);
            memberImage = (ImageView) itemView.findViewById(R.id.member_image);
            memberName = (TextView) itemView.findViewById(R.id.member_name);
            postDescription= (TextView) itemView.findViewById(R.id.post_description);
            postTime= (TextView) itemView.findViewById(R.id.post_time);
        }

        private void release() {
            // A holder that was never bound has neither field set, so this check makes release
            // harmless before the first bind.
            if (memberListener != null) {
                memberRef.removeEventListener(memberListener);
            }
        }
    }

    public CommentPostAdapter(List<CommentPost> listData, Context mContext) {
        this.listData = listData;
        this.mContext = mContext;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_post_card, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentPostAdapter.MyViewHolder holder, int position) {
        final CommentPost cmt = listData.get(position);
        holder.postDescription.setText(cmt.getContent());

        // createdAt is read as epoch milliseconds and formatted in the context's locale; the text
        // is fixed at bind time and only changes when the row is bound again.
        holder.postTime.setText(new TimeAgo()
                .locale(mContext)
                .getTimeAgo(new Date(cmt.getCreatedAt())));

        // Each bind swaps the row's live listener for one on this author. The author's photo and
        // name refresh whenever that member node changes, not just once. An author without a
        // record leaves the row as it is.
        holder.release();
        holder.memberRef = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                .child(cmt.getMemberId());
        holder.memberListener = holder.memberRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Members members = dataSnapshot.getValue(Members.class);
                        if (members == null) {
                            return;
                        }
                        // Loads into the captured holder, so the photo lands in whichever row that
                        // holder shows. thumbnail(0.1f) shows a tenth-size version first, and both
                        // placeholder and error fall back to the account icon, so a null or broken
                        // photo URL still leaves an avatar.
                        Glide.with(mContext)
                                .load(members.getPhotoUrl())
                                .apply(new RequestOptions()
                                        .circleCrop()
                                        .placeholder(R.drawable.ic_account_circle_black_24px)
                                        .error(R.drawable.ic_account_circle_black_24px)
                                )
                                .thumbnail(0.1f)
                                .into(holder.memberImage);

                                // First and last name are joined by one space; by Java string
                                // concatenation, a null part appears as the text null.
                                holder.memberName.setText(members.getFirstName() + " " + members.getLastName());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * A row leaving the list drops its listener; the host lets go of every row by setting a null
     * adapter.
     */
    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        holder.release();
    }

    public void add(CommentPost commentPost) {
        this.listData.add(commentPost);
        // Appends at the end and redraws every row. Unlike replace, this expects the list to be
        // non-null.
        this.notifyDataSetChanged();
    }

    /**
     * Returns the first row whose commentId matches. Rows with a null commentId are skipped.
     * Returns -1 for a null id, a null or empty list, or no match.
     */
    public int indexOf(String commentId) {
        if(commentId == null || listData==null ||listData.size() == 0) return -1;

        for(int i=0; i<getItemCount(); i++) {
            if(listData.get(i).getCommentId()!=null && listData.get(i).getCommentId().equals(commentId)) {
                return i;
            }
        }
        return -1;
    }

    public void remove(int index){
        try {
            // An out-of-range index, such as the -1 that indexOf returns for no match, is silently
            // ignored, and the adapter is not notified either way.
            listData.remove(index);
        } catch(IndexOutOfBoundsException e) {
        }
    }

    /**
     * An index inside the list overwrites that row, and any other index appends. Passing indexOf's
     * result therefore updates an existing comment or adds a new one. For example, with 3 rows,
     * index 1 replaces the second row, while -1 or 5 appends a fourth.
     */
    public void replace(CommentPost comment, int index) {
        if(listData == null)
            listData = new ArrayList<>();
        if(index >= 0 && index < getItemCount())
            listData.set(index, comment);
        else
            listData.add(comment);
    }

    @Override
    public int getItemCount() {
        return listData == null ? 0: listData.size();
    }
}
