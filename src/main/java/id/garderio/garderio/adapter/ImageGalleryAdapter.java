/*
 * Shows an editable photo grid in which a null entry in the list stands for an add-image button
 * and every other entry is an ImageGallery thumbnail. getItemViewType maps null to the add type,
 * and onCreateViewHolder and onBindViewHolder build and fill the matching holder. Tapping add
 * opens PickImageDialog and forwards the pick or the cancel to the OnImagePickedListener given to
 * the constructor. The adapter never adds the picked image itself; the host does so through
 * insert, getIndex and replace. An item with neither URL nor local path shows a progress bar in
 * place of its image.
 */
package id.garderio.garderio.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import id.garderio.garderio.R;
import id.garderio.garderio.models.ImageGallery;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ImageGallery> galleryList;
    private FragmentActivity activity;
    /**
     * Row types returned by getItemViewType: 0 for an ImageGallery, 1 for the null add-button
     * entry.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_ADD = 1;
    private OnImagePickedListener onImagePickedListener;

    public interface OnImagePickedListener {
        void onPickResult(PickResult r);
        void onCancelClick();
    }

    public ImageGalleryAdapter(List<ImageGallery> galleryList, FragmentActivity activity, OnImagePickedListener onImagePickedListener) {
        this.galleryList = galleryList;
        this.activity = activity;
        this.onImagePickedListener = onImagePickedListener;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton btnRemove;
        public ProgressBar progressBar;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.thumbImage);
            btnRemove = (ImageButton) itemView.findViewById(R.id.button_remove);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        public ImageButton btnAdd;

        public AddViewHolder(View itemView) {
            super(itemView);
            btnAdd = (ImageButton) itemView.findViewById(R.id.button_add);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This would stay null only for another viewType, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;

        if(viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_gallery_item, parent, false);
            viewHolder = new GalleryViewHolder(itemView);
        } else if(viewType == VIEW_TYPE_ADD) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_gallery_remove_item, parent, false);
            viewHolder = new AddViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof GalleryViewHolder) {

            final GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;

            final ImageGallery item = galleryList.get(position);

            // When both are set, the local path is loaded rather than the URL.
            if (item.getImageUrl() != null || item.getImagePath() != null) {
                galleryViewHolder.progressBar.setVisibility(View.GONE);
                galleryViewHolder.imageView.setVisibility(View.VISIBLE);

                // Glide gets the application context, so these loads follow the application's
                // lifecycle rather than the activity's.
                Glide.with(activity.getApplicationContext())
                        .load((item.getImagePath() != null)?item.getImagePath():item.getImageUrl())

                        .thumbnail(0.1f)
                        .into(galleryViewHolder.imageView);
            } else {
                galleryViewHolder.progressBar.setVisibility(View.VISIBLE);
                galleryViewHolder.imageView.setVisibility(View.GONE);
            }

            // The position is read at click time rather than captured at bind, so the entry
            // removed is the one the row shows now. The whole list is then redrawn.
            galleryViewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove the image at this row's current position from the gallery list
                    galleryList.remove(galleryViewHolder.getAdapterPosition());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            // Built at bind time from the URL alone, so the viewer shows just this one image and
            // never opens a local path.
            final List<String> imageUrls = new ArrayList<String>();
            imageUrls.add(item.getImageUrl());

            galleryViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item that only has a local path does nothing when tapped.
                    if(item.getImageUrl() != null) {
                        // View image
                        new ImageViewer.Builder<>(activity, imageUrls)
                                .hideStatusBar(false)
                                .allowZooming(true)
                                .allowSwipeToDismiss(true)
                                .show();
                    }
                }
            });

            // Set on every bind, so a recycled holder does not keep the previous item's button
            // state.
            galleryViewHolder.btnRemove.setVisibility((item.isCanDelete())?View.VISIBLE:View.GONE);

        } else if(holder instanceof AddViewHolder) {

            AddViewHolder addHolder = (AddViewHolder) holder;

            addHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh dialog with horizontal source buttons; the result
                    // goes only to the listener, if one was given.
                    PickImageDialog.build(new PickSetup().setButtonOrientation(LinearLayout.HORIZONTAL))
                            .setOnPickResult(new IPickResult() {
                                @Override
                                public void onPickResult(PickResult r) {
                                    if(onImagePickedListener != null) {
                                        onImagePickedListener.onPickResult(r);
                                    }
                                }
                            })
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                    if(onImagePickedListener != null) {
                                        onImagePickedListener.onCancelClick();
                                    }
                                }
                            }).show(activity.getSupportFragmentManager());
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return (galleryList == null)?0:galleryList.size();
    }

    public List<ImageGallery> getData() {
        return galleryList;
    }

    @Override
    public int getItemViewType(int position) {

        // A null slot becomes the add button, so the host decides where that button sits by where
        // it puts the null.
        if(galleryList.get(position) == null) {
            return VIEW_TYPE_ADD;
        }

        return VIEW_TYPE_ITEM;
    }

    public void insert(ImageGallery imageGallery) {
        if(galleryList.size()>0) {
            // A non-empty list is assumed to start with the add button, so the new image goes
            // straight after it. For example, [null, A] becomes [null, B, A]. An empty list gets
            // it at index 0.
            galleryList.add(1,imageGallery); // after the null (add image)
            notifyItemInserted(1);
        } else {
            galleryList.add(0, imageGallery);
            notifyItemInserted(0);
        }

    }

    public int getIndex(Long id) {
        if (galleryList != null) {
            for (int i = 0; i < galleryList.size(); i++) {
                // Null slots are skipped. equals compares the Long ids by value, not by identity.
                if (galleryList.get(i) != null && galleryList.get(i).getId().equals(id))
                    return i;
            }
        } else {
            return -1;
        }
        return -1;
    }

    public void replace(ImageGallery imageGallery, int index) {
        if(galleryList == null)
            galleryList = new ArrayList<>();
        // An in-range index updates that row in place. Anything else, such as -1 from getIndex,
        // inserts at index 0, ahead of the add button.
        if(index >= 0 && index < getItemCount()) {
            galleryList.set(index, imageGallery);
            notifyItemChanged(index);
        } else {
            galleryList.add(0,imageGallery);
            notifyItemInserted(0);
        }
    }
}
