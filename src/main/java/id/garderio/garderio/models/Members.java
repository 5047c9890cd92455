/*
 * Holds one member's profile, the two status flags that decide where sign-in leads, and the
 * member's businesses, and parcels them. writeToParcel and the package-level write share one field
 * order with the parcel constructor. Business calls write and that constructor directly to embed
 * an owner. The flags are Boolean, so an absent value stays null; LoginActivity compares them with
 * Boolean.TRUE, so null counts as false.
 */
package id.garderio.garderio.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Members implements Parcelable {
    /**
     * The conversation list sets this from the database key after reading a member record.
     */
    private String memberId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phoneNumber;
    private String photoUrl;
    /**
     * Boxed so that a missing flag stays null rather than false. writeValue and readValue carry
     * the null through a parcel as well.
     */
    private Boolean has_activate;
    private Boolean has_pay_membership;
    private List<Business> business;

    public Members() {
    }

    /**
     * Also called by Business for an embedded owner. That parcel holds an absent business list, so
     * business reads back as null.
     */
    protected Members(Parcel in) {
        memberId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        emailAddress = in.readString();
        phoneNumber = in.readString();
        photoUrl = in.readString();
        // readValue returns an Object, and the cast matches the Boolean or null that writeValue
        // wrote.
        has_activate = (Boolean) in.readValue(Boolean.class.getClassLoader());
        has_pay_membership = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Each Business is rebuilt through Business.CREATOR, which reads its own owner block. That
        // nested owner was written without a business list, so the nesting stops after one level.
        business = in.createTypedArrayList(Business.CREATOR);
    }

    public static final Creator<Members> CREATOR = new Creator<Members>() {
        @Override
        public Members createFromParcel(Parcel in) {
            return new Members(in);
        }

        @Override
        public Members[] newArray(int size) {
            return new Members[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        write(dest, true);
    }

    /**
     * A Business writes its Members with withBusiness false, so the business list (whose entries
     * point back at this member) is not written again and the parcel cannot loop.
     */
    void write(Parcel dest, boolean withBusiness) {
        dest.writeString(memberId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(emailAddress);
        dest.writeString(phoneNumber);
        dest.writeString(photoUrl);
        dest.writeValue(has_activate);
        dest.writeValue(has_pay_membership);
        // writeTypedList(null) writes an absent-list marker that createTypedArrayList reads back
        // as null. For example, an owner embedded in a business comes back with business null.
        dest.writeTypedList(withBusiness ? business : null);
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public Boolean getHas_activate() {
        return has_activate;
    }

    public void setHas_activate(Boolean has_activate) {
        this.has_activate = has_activate;
    }

    public Boolean getHas_pay_membership() {
        return has_pay_membership;
    }

    public void setHas_pay_membership(Boolean has_pay_membership) {
        this.has_pay_membership = has_pay_membership;
    }

    public List<Business> getBusiness() {
        return business;
    }

    public void setBusiness(List<Business> business) {
        this.business = business;
    }
}
