package id.garderio.garderio.models;

public class NotifType {
    private String type;

    /**
     * Gson builds it from a notification's payload and fills type ("MESSAGE", "LIKE" or "COMMENT").
     */
    public NotifType() {
    }

    public String getType() {
        return type;
    }
}
