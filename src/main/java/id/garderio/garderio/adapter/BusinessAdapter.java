/*
 * Shows a list of Business records as cards, each with name, address, an optional city and
 * category line, and the first gallery photo. The constructor flags decide whether the city and
 * category lines appear; their texts are filled in either way. Tapping a card opens
 * BusinessDetailActivity with the whole Business put into the intent. setData swaps in a new list
 * and redraws every row, and a null list shows no rows.
 */
package id.garderio.garderio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.BusinessDetailActivity;
import id.garderio.garderio.models.Business;

import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter<BusinessAdapter.MyViewHolder> {

    private List<Business> businessList;
    private Activity activity;
    /**
     * Both flags are set by the constructor and apply to every row alike; nothing shown here
     * changes them after construction.
     */
    private boolean showCity = false;
    private boolean showCategory = false;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView businessName;
        public TextView businessAddress;
        public TextView businessCity;
        public TextView businessCategory;
        public RelativeLayout card;
        public ImageView img_view;

        public MyViewHolder(View itemView) {
            super(itemView);
            img_view = (ImageView) itemView.findViewById(R.id.list_image);
            businessName = (TextView) itemView.findViewById(R.id.business_name);
            card = (RelativeLayout) itemView.findViewById(R.id.card_view);
            businessAddress= (TextView) itemView.findViewById(R.id.business_address);
            businessCity = (TextView) itemView.findViewById(R.id.business_city);
            businessCategory = (TextView) itemView.findViewById(R.id.business_category);
        }
    }

    public BusinessAdapter(List<Business> businessList, Activity activity, boolean showCity, boolean showCategory) {
        this.businessList = businessList;
        this.activity = activity;
        this.showCategory = showCategory;
        this.showCity = showCity;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.business_item_card, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BusinessAdapter.MyViewHolder holder, int position) {
        // Final because the click listener below captures it; each bind attaches a new listener,
        // replacing the one a recycled card held.
        final Business business = businessList.get(position);

        holder.businessName.setText(business.getBusinessName());
        holder.businessAddress.setText(business.getBusinessAddress());
        holder.businessCategory.setText(business.getCategory());
        holder.businessCity.setText(business.getCity());

        // GONE rather than INVISIBLE, so a hidden line takes no space in the card.
        holder.businessCity.setVisibility(showCity? View.VISIBLE: View.GONE);
        holder.businessCategory.setVisibility(showCategory? View.VISIBLE: View.GONE);

        holder.card.setOnClickListener( new View.OnClickListener()
                                         {
                                             @Override
                                             public void onClick(View v)
                                             {
                                                 Intent intent = new Intent(activity, BusinessDetailActivity.class);
                                                 // The Business travels as an intent extra, so its
                                                 // model class has to match one of the putExtra
                                                 // overloads, such as Parcelable or Serializable.
                                                 intent.putExtra(BusinessDetailActivity.BUSINESS_TAG, business);
                                                 activity.startActivity(intent);
                                             }
                                         }
        );

        // Only the first photo is loaded, and only a null gallery takes the placeholder branch, so
        // the load path expects at least one entry. The placeholder shows while loading and again
        // if the load fails.
        if(business.getPhotoGallery()!= null) {
            Glide.with(activity)
                    .load(business.getPhotoGallery().get(0))
                    .apply(new RequestOptions()
                    .placeholder(R.drawable.placeholder_image)
                    .error(R.drawable.placeholder_image)
                    )
                    .into(holder.img_view);
        } else {
            // The pending load is cleared and the placeholder set explicitly, because a recycled
            // holder could still show, or be loading, the previous business's photo.
            Glide.with(activity).clear(holder.img_view);
            Drawable myDrawable = activity.getResources().getDrawable(R.drawable.placeholder_image);
            holder.img_view.setImageDrawable(myDrawable);
        }
    }

    public void setData(List<Business> data) {
        this.businessList = data;
        // The list is kept by reference, and the whole list is redrawn without per-item
        // animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the data arrives.
        return businessList == null ? 0 : businessList.size();
    }
}
