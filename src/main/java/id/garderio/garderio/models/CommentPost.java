/*
 * Holds one comment on a post, and toMap builds the map that is written to the database. On every
 * write createdAt is replaced by the server timestamp placeholder, whatever the field holds. The
 * field keeps whatever value a read or the setter gives it.
 */
package id.garderio.garderio.models;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class CommentPost {
    private String commentId;
    private String postId;
    private String memberId;
    private String content;
    /**
     * A Long rather than a long, so a record without the key reads as null instead of 0.
     */
    private Long createdAt;

    public CommentPost() {
    }

    /**
     * The stored fields, with createdAt set to the server time of the write.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("commentId", commentId);
        result.put("postId", postId);
        result.put("memberId", memberId);
        result.put("content", content);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
        // when the write lands, so the device clock plays no part. The createdAt field is ignored
        // here.
        result.put("createdAt", ServerValue.TIMESTAMP);
        return result;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }
}
