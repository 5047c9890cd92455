/*
 * Lets the signed-in user fill in or edit their member profile and first business through the
 * FormProfileFragment in this layout. On creation, bindData pre-fills the form from the stored
 * member record. If there is no record, it uses the auth account's phone, email and display name
 * instead. Next validates the form, builds a Members object with a single Business and its gallery
 * URLs, overwrites the member's node and moves on to MembershipPaymentActivity. Permission and
 * activity results are forwarded to the fragment.
 */
package id.garderio.garderio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.BaseActivity;
import id.garderio.garderio.MyApplication;
import id.garderio.garderio.R;
import id.garderio.garderio.fragments.FormProfileFragment;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.ImageGallery;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;
import java.util.List;

public class CompleteProfileActivity extends BaseActivity {

    private FormProfileFragment fragment;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_profile);
        // The fragment is declared in the layout, so it exists after setContentView; both bindData
        // and the Next handler read its fields.
        fragment = (FormProfileFragment) getSupportFragmentManager().findFragmentById(R.id.form_fragment);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(onClickNext);

        bindData(fragment);
    }

    private View.OnClickListener onClickNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is saved or navigated unless every field passes the fragment's validation
            // rules.
            if(fragment.mAwesomeValidation.validate()){
                Members member = new Members();
                member.setMemberId(getCurrentUser().getUid());
                // Both flags are written as false on every save, because the whole node is
                // replaced below.
                member.setHas_activate(false);
                member.setHas_pay_membership(false);
                member.setEmailAddress(fragment.emailAddress.getText().toString());
                member.setFirstName(fragment.firstName.getText().toString());
                member.setLastName(fragment.lastName.getText().toString());
                member.setPhoneNumber(fragment.phoneNumber.getText().toString());
                // Holds the URL loaded by bindData unless the form changed it, so an untouched
                // photo is kept.
                member.setPhotoUrl(fragment.profileImageUrl);

                Business business = new Business();
                business.setBusinessAddress(fragment.businessAddress.getText().toString());
                business.setBusinessDescription(fragment.businessDescription.getText().toString());
                business.setBusinessName(fragment.businessName.getText().toString());
                business.setCategory(fragment.businessCategory.getSelectedItem().toString());
                business.setCity(fragment.businessCity.getSelectedItem().toString());
                business.setBusinessUrl(fragment.businessUrl.getText().toString());


                // Gallery entries that are null or have no URL yet are left out of the saved list.
                List<String> imageList = new ArrayList<String>();
                for (ImageGallery img: fragment.galleryAdapter.getData() ) {
                    if(img!=null && img.getImageUrl()!=null){
                        imageList.add(img.getImageUrl());
                    }
                }
                business.setPhotoGallery(imageList);

                // Only one business is stored, and bindData reads it back as element 0.
                List<Business> businessList = new ArrayList<>();
                businessList.add(business);
                member.setBusiness(businessList);

                DatabaseReference refMembers = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS);

                // setValue replaces the entire members/<uid> node, so any stored field not set
                // above is dropped. The write is not awaited: the toast and navigation happen
                // immediately.
                refMembers.child(getCurrentUser().getUid()).setValue(member);
                Toast.makeText(MyApplication.getContext(), "Profile info updated",
                        Toast.LENGTH_SHORT).show();
                startActivity(new Intent(CompleteProfileActivity.this, MembershipPaymentActivity.class));
                // Finishing removes this screen from the back stack, so back from the payment
                // screen does not return here.
                CompleteProfileActivity.this.finish();
            }
        }
    };





    /**
     * Fills the form asynchronously from members/<uid>. The business fields are set only when at
     * least one business is stored.
     */
    private void bindData(final FormProfileFragment frag){
        final FirebaseUser user = FirebaseHelper.getUser();
        FirebaseHelper.getMembers(user.getUid(), new FirebaseHelper.CallbackGetMembers() {
            @Override
            public void onResult(Members members) {
                if (members != null) {

                    if(members.getBusiness()!=null && members.getBusiness().size() > 0){
                        Business business = members.getBusiness().get(0);
                        frag.businessAddress.setText(business.getBusinessAddress());
                        frag.businessDescription.setText(business.getBusinessDescription());
                        frag.businessName.setText(business.getBusinessName());
                        if(frag.businessCategory!=null){
                            // The spinner is moved to the stored category by looking up its
                            // position in the fragment's adapter; the city spinner below works the
                            // same way.
                            frag.businessCategory.setSelection(frag.categoryAdapter.getPosition(members.getBusiness().get(0).getCategory()));
                        }
                        if(frag.businessCity!=null){
                            frag.businessCity.setSelection(frag.cityAdapter.getPosition(members.getBusiness().get(0).getCity()));
                        }
                        frag.businessUrl.setText(business.getBusinessUrl());
                    }

                    frag.emailAddress.setText(members.getEmailAddress());
                    frag.firstName.setText(members.getFirstName());
                    frag.lastName.setText(members.getLastName());
                    frag.phoneNumber.setText(members.getPhoneNumber());

                    // Copied even when null, so a save without a new photo writes back the stored
                    // URL.
                    frag.profileImageUrl = members.getPhotoUrl();
                    if(members.getPhotoUrl()!=null){
                        // Shows the stored photo cropped to a circle in the form's image view.
                        Glide.with(MyApplication.getContext())
                                .load(members.getPhotoUrl())
                                .apply(new RequestOptions().circleCrop())
                                .into(frag.profileImage);
                    }


                } else {
                    // With no stored record, the form starts from whatever the auth account
                    // provides; business fields stay empty.
                    frag.phoneNumber.setText(user.getPhoneNumber());
                    frag.emailAddress.setText(user.getEmail());
                    frag.firstName.setText(user.getDisplayName());
                }
            }

            @Override
            public void onError(DatabaseError err) {
                // A failed read is only reported; the form stays empty.
                Toast.makeText(CompleteProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The form asks for the storage permission through this activity, so the answer is handed on
     * to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.handleGrantWriteExternalFile(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result goes to every attached FormProfileFragment, so a request started through
        // this activity still reaches the form.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments!=null && fragments.size() > 0){
            for (Fragment f: fragments) {
                if(f instanceof FormProfileFragment){
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
