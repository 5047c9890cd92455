/*
 * Holds one gallery image, given either by remote URL or by local Uri, with a flag for whether it
 * may be deleted. Each instance gets an id from a shared atomic counter.
 */
package id.garderio.garderio.models;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

public class ImageGallery {
    /**
     * Starts at System.nanoTime, a run-dependent value. getAndIncrement is atomic, so instances
     * made on different threads still get distinct ids within the process.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.nanoTime());

    /**
     * Differs for every instance, so a gallery can find an uploading item again by its id.
     */
    private final Long id = NEXT_ID.getAndIncrement();
    private String imageUrl;
    private Uri imagePath;
    private boolean canDelete;

    public ImageGallery() {
    }

    /**
     * Either imageUrl or imagePath may be null. The field initializer has already given the
     * instance its id before this body runs.
     */
    public ImageGallery(String imageUrl, Uri imagePath, boolean canDelete) {
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
        this.canDelete = canDelete;
    }

    public Long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
