/*
 * Holds one business listing with its photo URLs and, optionally, its owning member, and parcels
 * all of it. The owner is written behind a 0/1 flag and without the owner's own business list, so
 * a business and its member can travel together without recursion. A business read back from a
 * parcel therefore has an owner whose business field is null.
 */
package id.garderio.garderio.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Business implements Parcelable {
    private String businessName;
    private String businessAddress;
    private String businessDescription;
    private String category;
    private String city;
    private String businessUrl;
    private List<String> photoGallery;
    /**
     * The owner, attached by the readers after loading; it is not among the stored keys.
     */
    private Members members;

    public Business() {
    }

    /**
     * Field order mirrors writeToParcel. The owner block is read last, and only when the flag is
     * non-zero.
     */
    protected Business(Parcel in) {
        businessName = in.readString();
        businessAddress = in.readString();
        businessDescription = in.readString();
        category = in.readString();
        city = in.readString();
        businessUrl = in.readString();
        // createStringArrayList gives null where writeStringList wrote null, so a business without
        // a gallery keeps photoGallery null.
        photoGallery = in.createStringArrayList();
        if (in.readInt() != 0) {
            // Calls the Members parcel constructor directly to match the direct write call in
            // writeToParcel. The owner's business field reads back as null because it was written
            // as an absent list.
            members = new Members(in);
        }
    }

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(businessName);
        dest.writeString(businessAddress);
        dest.writeString(businessDescription);
        dest.writeString(category);
        dest.writeString(city);
        dest.writeString(businessUrl);
        dest.writeStringList(photoGallery);
        // The flag tells the reader whether an owner block follows. For example, a business with
        // no owner writes 0, and the reader stops after the gallery.
        dest.writeInt(members == null ? 0 : 1);
        if (members != null) {
            // Without the member's business list, which may hold this business again.
            members.write(dest, false);
        }
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public String getBusinessDescription() {
        return businessDescription;
    }

    public void setBusinessDescription(String businessDescription) {
        this.businessDescription = businessDescription;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBusinessUrl() {
        return businessUrl;
    }

    public void setBusinessUrl(String businessUrl) {
        this.businessUrl = businessUrl;
    }

    public List<String> getPhotoGallery() {
        return photoGallery;
    }

    public void setPhotoGallery(List<String> photoGallery) {
        this.photoGallery = photoGallery;
    }

    public Members getMembers() {
        return members;
    }

    public void setMembers(Members members) {
        this.members = members;
    }
}
