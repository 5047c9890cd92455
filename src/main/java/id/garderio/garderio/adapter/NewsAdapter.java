/*
 * Shows a list of Articles as cards inflated from the news_card layout and keeps that list
 * editable from outside. Each bind fills the title, a formatted date and the content, loads the
 * image with Glide, and hands taps on the card to the OnClickItemListener given at construction.
 * The adapter keeps the caller's list reference, so addNews, replaceNews and removeNews change
 * that same list in place. replaceNews and removeNews find their entry by id through getIndex.
 */
package id.garderio.garderio.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import id.garderio.garderio.R;
import id.garderio.garderio.models.Articles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for recycler view
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {

    /**
     * May be null. getItemCount treats null as empty, and the add and replace methods create an
     * ArrayList the first time they need one.
     */
    private List<Articles> articlesList;
    private Context  mContext;
    private OnClickItemListener onClickItemListener;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, time, content;
        public ImageView image;
        public LinearLayout lyt_parent;

        public MyViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            content = (TextView) v.findViewById(R.id.content);
            time = (TextView) v.findViewById(R.id.time);
            image = (ImageView) v.findViewById(R.id.image);
            lyt_parent = (LinearLayout) v.findViewById(R.id.lyt_parent);
        }
    }

    /**
     * The list is stored as given, not copied, so edits made here show up in the caller's list and
     * the reverse is also true.
     */
    public NewsAdapter(List<Articles> articlesList, Context context, OnClickItemListener onClickItemListener) {
        this.articlesList = articlesList;
        this.mContext = context;
        this.onClickItemListener = onClickItemListener;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself. The parent is
        // still passed so the layout params from news_card are applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // A null entry skips every step below. A reused holder then keeps the text, image and
        // click listener from its previous binding.
        final Articles article = articlesList.get(position);

        if (article != null) {

            holder.title.setText(article.getTitle());
            // The timestamp from getUpdatedAt is turned into a Date and shown as a two-digit day,
            // an abbreviated month and a four-digit year in the default locale.
            holder.time.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(article.getUpdatedAt())));
            holder.content.setText(article.getContent());
            Glide.with(mContext)
                    .load(article.getUrlImg())
                    .into(holder.image);

            // The listener is replaced on every bind and captures the final article local. A tap
            // therefore reports the article this holder was last bound to.
            holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener supplied, taps on the card are ignored.
                    if(onClickItemListener != null) onClickItemListener.onItemClick(article);
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return articlesList == null ? 0 : articlesList.size();
    }

    public   interface OnClickItemListener{
        public void onItemClick(Articles article);
    }
    /**
     * firstOne true puts the article at the top, false appends it. A null article changes nothing
     * except creating an empty list if there was none.
     */
    public void addNews(Articles article, boolean firstOne) {
        if(articlesList == null) {
            articlesList = new ArrayList<>();
        }
        if (article != null) {
            if(firstOne) {
            articlesList.add(0, article);
            } else {
                articlesList.add(article);
            }
            // notifyDataSetChanged redraws every row, not only the inserted one, so positions stay
            // correct whichever end was used.
            notifyDataSetChanged();
        }
    }
    /**
     * A null list is ignored; otherwise the whole list is redrawn.
     */
    public void addNews(final List<Articles> articles,final boolean firstOne) {
        if(articlesList == null) {
            articlesList = new ArrayList<>();
        }
        if (articles != null) {
            if(firstOne) {
                // addAll at index 0 keeps the order of the incoming list. For example, adding [a,
                // b] to [x] gives [a, b, x].
                articlesList.addAll(0, articles);
            } else {
                articlesList.addAll(articles);
            }
            notifyDataSetChanged();
        }

    }
    /**
     * Linear scan that stops at the first article whose getId equals the given id. A null list
     * gives false.
     */
    public boolean isAvailable(String id) {
        boolean found = false;
        if(articlesList != null) {
            for (Articles article : articlesList) {
                if (article.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    public void replaceNews(Articles news) {
        if(articlesList == null){
            articlesList = new ArrayList<>();
        }
        // Matches by id. For [a, b, c] and a news item with b's id, the index is 1, and the remove
        // then add puts the new object back at position 1. An id that is not present gives -1, so
        // the item is appended at the end.
        int index = getIndex(news.getId());
        if(index >=0 && index < getItemCount()) {
            articlesList.remove(index);
            articlesList.add(index,news);
        }else{
            articlesList.add(news);
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the first position whose id equals the argument, or -1. Because the loop is bounded
     * by getItemCount, a null list returns -1 without touching it.
     */
    public int getIndex(String id) {
        int index = -1;
        for(int i=0;i<getItemCount();i++) {
            if (articlesList.get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }
    public void removeNews(String id) {
        int index = getIndex(id);
        if(index >=0 && index < getItemCount()) {
            articlesList.remove(index);
            // Only the removed row is reported, so RecyclerView can animate that row and shift the
            // ones below it. An unknown id changes nothing.
            notifyItemRemoved(index);
        }
    }
}
