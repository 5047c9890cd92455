/*
 * Read-only notification record made of a key, the member id it belongs to, the message text and a
 * timestamp. The no-argument constructor leaves every field null, the other sets all four, and
 * there are no setters.
 */
package id.garderio.garderio.models;

public class MessageNotification {

    private String key;
    private String memberId;
    private String message;
    private Long timestamp;

    public MessageNotification() {
    }

    public MessageNotification(String key, String memberId, String message, Long timestamp) {
        this.key = key;
        this.memberId = memberId;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMessage() {
        return message;
    }

    public Long getTimestamp() {
        return timestamp;
    }

}
