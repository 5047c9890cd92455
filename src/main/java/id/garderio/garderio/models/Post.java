/*
 * Holds one post with its author's member id, description and image URLs, parcels every field, and
 * builds the map used to write it. toMap keeps an existing createdAt, so rewriting a loaded post
 * leaves its creation time alone. A post whose createdAt is null gets the server time instead.
 * updatedAt is replaced by the server time on every write.
 */
package id.garderio.garderio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Post implements Parcelable {
    private String postId;
    private String memberId;
    private String description;
    private List<String> images;
    /**
     * Boxed so that null can stand for no stored value, which toMap turns into a server timestamp.
     */
    private Long createdAt;
    private Long updatedAt;

    public Post() {
    }

    /**
     * Same field order as writeToParcel. readValue keeps a null timestamp, so a post with
     * createdAt null still has it null after the parcel, and toMap still stamps it with the server
     * time.
     */
    protected Post(Parcel in) {
        postId = in.readString();
        memberId = in.readString();
        description = in.readString();
        images = in.createStringArrayList();
        createdAt = (Long) in.readValue(Long.class.getClassLoader());
        updatedAt = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(memberId);
        dest.writeString(description);
        // writeStringList(null) reads back as null through createStringArrayList, so a post
        // without images keeps images null.
        dest.writeStringList(images);
        dest.writeValue(createdAt);
        dest.writeValue(updatedAt);
    }

    /**
     * The stored fields for a write: createdAt keeps its value or becomes the server time of the
     * write, and updatedAt is always the server time of the write.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("postId", postId);
        result.put("memberId", memberId);
        result.put("description", description);
        result.put("images", images);
        // Example: a post loaded with createdAt 1500 writes 1500 back, while a fresh Post() writes
        // the server placeholder.
        result.put("createdAt", createdAt == null ? ServerValue.TIMESTAMP : createdAt);
        result.put("updatedAt", ServerValue.TIMESTAMP);
        return result;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
