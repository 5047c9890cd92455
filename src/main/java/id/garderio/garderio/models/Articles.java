/*
 * Holds one article as a bean with a no-argument constructor and getters and setters, and can be
 * passed in an Intent or Bundle as a Parcelable.
 */
package id.garderio.garderio.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Articles implements Parcelable {
    private String id;
    private String title;
    private String content;
    private String urlImg;
    private long updatedAt;

    public Articles() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    protected Articles(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        urlImg = in.readString();
        // updatedAt is a primitive long, so an article that never had it set parcels and reads
        // back as 0.
        updatedAt = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild an Articles from a Parcel, for example when
     * an Intent extra is read back.
     */
    public static final Creator<Articles> CREATOR = new Creator<Articles>() {
        @Override
        public Articles createFromParcel(Parcel in) {
            return new Articles(in);
        }

        @Override
        public Articles[] newArray(int size) {
            return new Articles[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(urlImg);
        dest.writeLong(updatedAt);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
