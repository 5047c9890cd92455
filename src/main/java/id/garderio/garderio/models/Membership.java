/*
 * Holds a membership flag with an expiry value stored as a long. The no-argument constructor and
 * the setters allow the object to be built field by field.
 */
package id.garderio.garderio.models;

public class Membership {
    private boolean membership;
    private long expired;

    public Membership() {
    }

    public Membership(boolean membership, long expired) {
        this.membership = membership;
        this.expired = expired;
    }

    public boolean isMembership() {
        return membership;
    }

    public void setMembership(boolean membership) {
        this.membership = membership;
    }

    public long getExpired() {
        return expired;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }
}
