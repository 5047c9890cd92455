/*
 * Holds the membership price and two description texts as a bean with a no-argument constructor
 * and accessors. price is a primitive long, so a missing price reads as 0.
 */
package id.garderio.garderio.models;

public class MembershipInfo {
    private long price;
    private String description_1;
    private String description_2;

    public MembershipInfo() {
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getDescription_1() {
        return description_1;
    }

    public void setDescription_1(String description_1) {
        this.description_1 = description_1;
    }

    public String getDescription_2() {
        return description_2;
    }

    public void setDescription_2(String description_2) {
        this.description_2 = description_2;
    }
}
