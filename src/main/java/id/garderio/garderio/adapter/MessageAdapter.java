/*
 * Shows a chat thread as bubbles, one per Messages entry, each either text or an image loaded by
 * treating the message text as its address. The signed-in user is read once from FirebaseHelper
 * when the adapter is built. Each bind compares that uid with the message's memberId: own messages
 * sit at the end with white text on a blue card, and others sit at the start in black on white.
 * Tapping an image opens it full screen.
 */
package id.garderio.garderio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.choota.dev.ctimeago.TimeAgo;
import com.google.firebase.auth.FirebaseUser;
import com.stfalcon.frescoimageviewer.ImageViewer;

import id.garderio.garderio.R;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Captured once in the constructor; every bind calls getUid on it, so the adapter must be
     * built while a user is signed in.
     */
    private FirebaseUser currentUser;
    private List<Messages> mMessageList;
    private Context mContext;

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageText;
        public TextView timeView;
        public RelativeLayout layoutView;
        public CardView layoutCard;
        public ImageView image;

        public MessageViewHolder(View view) {
            super(view);

            messageText = (TextView) view.findViewById(R.id.message_text_layout);
            timeView = (TextView) view.findViewById(R.id.time_text_layout);
            layoutView = (RelativeLayout) view.findViewById(R.id.message_single_layout);
            layoutCard = (CardView) view.findViewById(R.id.lyt_thread);
            image = (ImageView) view.findViewById(R.id.message_image_layout);
        }
    }

    public MessageAdapter(List<Messages> mMessageList, Context context) {
        this.mMessageList = mMessageList;
        this.currentUser = FirebaseHelper.getUser();
        this.mContext = context;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_single_layout, parent, false);

        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {

        final Messages message = mMessageList.get(position);

        // For image messages, the message text itself is the image source.
        if(message.isImage()) {
            Glide.with(mContext)
            .load(message.getMessage())
            .apply(new RequestOptions()
            .placeholder(R.drawable.placeholder_image)
            .error(R.drawable.placeholder_image)
            )
            .into(holder.image);

            // Both branches set both visibilities, because a recycled holder may last have shown
            // the other kind of message.
            holder.messageText.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // Only image rows set this listener. Text rows hide the image view, so a listener left
            // over from an earlier bind cannot be tapped.
            holder.image.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> imgList = new ArrayList<>();
                        imgList.add(message.getMessage());
                        new ImageViewer.Builder<>(mContext, imgList)
                        .hideStatusBar(false)
                        .allowZooming(true)
                        .allowSwipeToDismiss(true)
                        .show();
                    }
                }
            );
        } else {
            holder.messageText.setText(message.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
        }

        // The timestamp is read as epoch milliseconds, and the text is fixed until the row is
        // bound again.
        holder.timeView.setText(new TimeAgo()
                .locale(mContext)
                .getTimeAgo(new Date(message.getTimestamp())));

        // The same own-message test drives gravity, both text colors and the card color below; all
        // four have to change together to keep a bubble readable.
        holder.layoutView.setGravity(currentUser.getUid().equals(message.getMemberId())?
                Gravity.END:Gravity.START);

        holder.messageText.setTextColor(
                currentUser.getUid().equals(message.getMemberId())?
                        Color.WHITE:Color.BLACK);

        holder.timeView.setTextColor(
                currentUser.getUid().equals(message.getMemberId())?
                        Color.WHITE:Color.BLACK);

        holder.layoutCard.setCardBackgroundColor(
                currentUser.getUid().equals(message.getMemberId())?
                        Color.parseColor("#006BB6"):Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return (mMessageList == null)?0:mMessageList.size();
    }
}
