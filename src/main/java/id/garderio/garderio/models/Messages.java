/*
 * Holds one chat message with its sender's member id and flags for image and read, and toMap gives
 * the map to write. On a write the timestamp field is ignored and the server timestamp placeholder
 * is sent. A read fills the field from the stored number.
 */
package id.garderio.garderio.models;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Messages {
    private String message;
    private String memberId;
    /**
     * Primitive booleans: a record without image or read reads back as false, and toMap always
     * writes both keys.
     */
    private boolean image;
    private boolean read;
    /**
     * Boxed so that a message without a stored timestamp reads as null rather than 0.
     */
    private Long timestamp;

    public Messages() {
    }

    /**
     * The stored fields, with timestamp set to the server time of the write.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        result.put("memberId", memberId);
        result.put("image", image);
        result.put("read", read);
        result.put("timestamp", ServerValue.TIMESTAMP);
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
