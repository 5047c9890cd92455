package id.garderio.garderio.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.Messages;

import java.util.Date;
import java.util.List;

/**
 * Lists the members the signed-in user has conversations with; each row shows name, photo, last
 * message preview, its relative time and an unread count. Every bound row holds a live Firebase
 * value listener on chats/<current uid>/<member id>, kept in the holder so release can detach it
 * on rebind or recycle. A tap opens ChatActivity for that member, and a long press asks for
 * confirmation before deleting the whole conversation node. add and setData change the list
 * without notifying the adapter, while remove notifies.
 */
public class MessageUserAdapter extends RecyclerView.Adapter<MessageUserAdapter.MyViewHolder> {

    private Activity activity;
    private List<Members> membersList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView memberName;
        private ImageView memberPhoto;
        private LinearLayout lyt_parent;
        private TextView lastChat;
        private TextView lastTime;

        private TextView msgCount;
        // The live listener for the conversation this row shows, dropped when it shows another.
        private DatabaseReference chatRef;
        private ValueEventListener chatListener;

        public MyViewHolder(View itemView) {
            super(itemView);
            memberName = (TextView) itemView.findViewById(R.id.user_single_name);
            memberPhoto= (ImageView) itemView.findViewById(R.id.user_single_image);
            lyt_parent= (LinearLayout) itemView.findViewById(R.id.lyt_parent);
            lastChat = (TextView) itemView.findViewById(R.id.user_last_chat);
            lastTime = (TextView) itemView.findViewById(R.id.user_last_time);
            msgCount = (TextView) itemView.findViewById(R.id.msg_count);
        }

        private void release() {
            // A holder that was never bound has neither field set, so this check makes release
            // harmless before the first bind.
            if (chatListener != null) {
                chatRef.removeEventListener(chatListener);
            }
        }
    }

    public MessageUserAdapter(List<Members> membersList, Activity activity) {
        this.membersList = membersList;
        this.activity = activity;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_single_layout, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        final Members member = membersList.get(position);
        // Released before the null check, so a row for a null member ends with no listener but
        // keeps its previous texts.
        holder.release();
        if(member!= null) {
            // By Java string concatenation, a null name part appears as the text null.
            holder.memberName.setText(member.getFirstName() + " " + member.getLastName());

            // With no photo URL, no image load starts and the placeholder is shown.
            if (member.getPhotoUrl() != null) {

                Glide.with(activity.getApplicationContext())
                        .load(member.getPhotoUrl())
                        .apply(new RequestOptions()
                                .circleCrop()
                                .placeholder(R.drawable.ic_account_circle_black_24px)
                                .error(R.drawable.ic_account_circle_black_24px)
                        )
                        .into(holder.memberPhoto);
            } else {
                // Clearing cancels any load still running for a previous member, so that photo
                // cannot land over the placeholder.
                Glide.with(activity.getApplicationContext()).clear(holder.memberPhoto);
                holder.memberPhoto.setImageResource(R.drawable.ic_account_circle_black_24px);
            }

            holder.lyt_parent.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent chatIntent = new Intent(activity.getApplicationContext(), ChatActivity.class);
                    // Only the member id travels in the intent.
                    chatIntent.putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, member.getMemberId());
                    activity.startActivity(chatIntent);
                }
            });

            holder.lyt_parent.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Deletion runs only from the positive button; the negative button has
                            // no listener and just closes the dialog.
                            new AlertDialog.Builder(activity)
                                    .setTitle("Really Delete?")
                                    .setMessage("Are you sure you want to delete?")
                                    .setNegativeButton(android.R.string.no, null)
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DatabaseReference ref = FirebaseDatabase
                                                            .getInstance()
                                                            .getReference("chats")
                                                            .child(FirebaseHelper.getUser().getUid())
                                                            .child(member.getMemberId());
                                                    // Only the node under the current user's uid is
                                                    // removed. This row's own listener then fires on the
                                                    // empty node, which hides the count but leaves the
                                                    // old preview and time on screen.
                                                    ref.removeValue();
                                                }
                                            }
                                    ).create().show();
                            // Returning true consumes the long press, so the tap handler does not
                            // also open the chat.
                            return true;
                        }
                    }
            );

            // Each bind swaps the row's live listener for one on this conversation. The preview and
            // count refresh whenever the conversation changes.
            holder.chatRef = FirebaseDatabase.getInstance()
                    .getReference("chats")
                    .child(FirebaseHelper.getUser().getUid())
                    .child(member.getMemberId());
            holder.chatListener = holder.chatRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Children are read in the order the snapshot gives them; the last one
                            // read becomes the preview, and each child not marked read adds one.
                            // For example, children that are read, unread and unread give a count
                            // of 2, with the third message as the preview.
                            int msgUnread = 0;
                            Messages lastMessage = null;
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                lastMessage = ds.getValue(Messages.class);
                                if (!lastMessage.isRead()) {
                                    msgUnread++;
                                }
                            }
                            // An empty conversation leaves the preview and time as they were.
                            if (lastMessage != null) {
                                holder.lastChat.setText(lastMessage.getMessage());
                                holder.lastTime.setText(new TimeAgo()
                                        .locale(activity.getApplicationContext())
                                        .getTimeAgo(new Date(lastMessage.getTimestamp())));
                            }

                            // Set on every change, so the badge disappears once all messages are
                            // read.
                            if (msgUnread > 0) {
                                holder.msgCount.setText(Integer.toString(msgUnread));
                                holder.msgCount.setVisibility(View.VISIBLE);
                            } else {
                                holder.msgCount.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * A row leaving the list drops its listener; the host lets go of every row by setting a null
     * adapter.
     */
    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        holder.release();
    }

    @Override
    public int getItemCount() {
        return (membersList == null)?0:membersList.size();
    }

    public List<Members> getData() {
        return membersList;
    }

    public void add(Members members) {
        // Appends without notifying, so the caller must notify the adapter for the new row to
        // appear.
        this.membersList.add(members);
    }

    /**
     * Removes only the first member whose id equals the key, then redraws. The break is required:
     * continuing a for-each loop after removing from the list can throw
     * ConcurrentModificationException.
     */
    public void remove(String key) {
        for(Members m: membersList) {
            if(m.getMemberId().equals(key)) {
                this.membersList.remove(m);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setData(List<Members> membersList) {
        // Swaps the list by reference without notifying; the caller must refresh the view.
        this.membersList = membersList;
    }
}
