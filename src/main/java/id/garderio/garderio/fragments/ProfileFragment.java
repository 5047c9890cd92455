/*
 * Shows and saves the signed-in user's profile and its single business listing, with a child form
 * fragment holding the inputs. onCreateView wires the update button and registers itself with the
 * form. The form then calls onBindData, which loads the member record through FirebaseHelper and
 * fills the fields. The loaded member is kept in a field, so the update click edits that same
 * object, overwrites it from the form and writes it under the members node keyed by the user id.
 * The progress bar shows from view creation until loading ends.
 */
package id.garderio.garderio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.MyApplication;
import id.garderio.garderio.R;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.SettingsActivity;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.ImageGallery;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment implements FormProfileFragment.BindDataInterface {
    private Toolbar toolbar;
    private FormProfileFragment fragment;
    private Button btnUpdate;
    private ProgressBar progressBar;
    /**
     * Set by bindData from the database lookup, or null when no record was found. The update
     * handler reuses this object, so any member fields the form does not set keep their loaded
     * values when saved.
     */
    Members member = null;


    /**
     * Acts only when the form's validation passes. It disables the button and shows the progress
     * bar while the member object is rebuilt from the form inputs and written.
     */
    private View.OnClickListener onClickUpdate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Validating
            if (fragment.mAwesomeValidation.validate()) {
                v.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // Null when no record existed for this user or loading has not finished yet, so a
                // fresh member is built from the form alone.
                if (member == null) {
                    member = new Members();
                }

                // Set members
                member.setMemberId(currentUser.getUid());
                member.setEmailAddress(fragment.emailAddress.getText().toString());
                member.setFirstName(fragment.firstName.getText().toString());
                member.setLastName(fragment.lastName.getText().toString());
                member.setPhoneNumber(fragment.phoneNumber.getText().toString());
                member.setPhotoUrl(fragment.profileImageUrl);

                // Set business profile
                Business business = new Business();
                business.setBusinessAddress(fragment.businessAddress.getText().toString());
                business.setBusinessDescription(fragment.businessDescription.getText().toString());
                business.setBusinessName(fragment.businessName.getText().toString());
                // Category and city come from the selected spinner items, so they store the
                // adapter's text for the chosen position.
                business.setCategory(fragment.businessCategory.getSelectedItem().toString());
                business.setCity(fragment.businessCity.getSelectedItem().toString());
                business.setBusinessUrl(fragment.businessUrl.getText().toString());

                // Gallery
                List<String> imageList = new ArrayList<>();
                // Only entries with a non-null URL are saved. For example, a gallery of three
                // entries where one has no URL yet stores a list of two URLs.
                for (ImageGallery img : fragment.galleryAdapter.getData()) {
                    if (img != null && img.getImageUrl() != null) {
                        imageList.add(img.getImageUrl());
                    }
                }
                business.setPhotoGallery(imageList);


                // The member's business list is replaced by a one-element list, so only the
                // business built here is written, whatever other entries the loaded member had.
                List<Business> businessList = new ArrayList<>();
                businessList.add(business);
                member.setBusiness(businessList);

                // Update member
                DatabaseReference refMembers = FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS).child(member.getMemberId());
                // setValue replaces everything under this member's node with the object's fields.
                // It is asynchronous: the toast tells its result once known, while re-enabling
                // runs as soon as the write is issued.
                refMembers.setValue(member).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(MyApplication.getContext(), "Profile info updated", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(MyApplication.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                v.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Captured once, when the fragment object is created. The update handler takes the member id
     * from it, and the write goes to the members child keyed by that id.
     */
    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Needed for onCreateOptionsMenu to be called, which adds the settings menu.
        setHasOptionsMenu(true);

        // set button
        btnUpdate = view.findViewById(R.id.button_update);
        btnUpdate.setOnClickListener(onClickUpdate);

        // Form Profile
        fragment = (FormProfileFragment) getChildFragmentManager().findFragmentById(R.id.form_fragment);
        // The form is found as a child fragment of this layout. Registering this fragment lets the
        // form call onBindData, which starts the load.
        fragment.bindDataInterface = this;

        progressBar = view.findViewById(R.id.progressBar);
        // Stays visible until bindData's lookup returns either a result or an error.
        progressBar.setVisibility(View.VISIBLE);


        return view;
    }

    /**
     * Looks up the member by the auth user's id and fills the form in the callback. With a stored
     * record, only its first business is shown. Without one, the form is prefilled from the auth
     * profile: phone, email, and the display name as first name.
     */
    private void bindData(final FormProfileFragment frag) {
        FirebaseUser user = FirebaseHelper.getUser();

        FirebaseHelper.getMembers(user.getUid(), new FirebaseHelper.CallbackGetMembers() {
            @Override
            public void onResult(Members members) {
                // Stored even when null, so the update handler later knows whether to start from a
                // new member.
                member = members;

                if (members != null) {
                    if (members.getBusiness() != null && members.getBusiness().size() > 0) {
                        Business business = members.getBusiness().get(0);

                        frag.businessAddress.setText(business.getBusinessAddress());
                        frag.businessDescription.setText(business.getBusinessDescription());
                        frag.businessName.setText(business.getBusinessName());
                        frag.businessUrl.setText(business.getBusinessUrl());
                        
                        if (frag.businessCategory != null) {
                            // getPosition finds the index of the stored text in the spinner's
                            // adapter, so the saved choice is selected again.
                            frag.businessCategory.setSelection(frag.categoryAdapter.getPosition(members.getBusiness().get(0).getCategory()));
                        }
                        if (frag.businessCity != null) {
                            frag.businessCity.setSelection(frag.cityAdapter.getPosition(members.getBusiness().get(0).getCity()));
                        }
                        if (business.getPhotoGallery() != null) {
                            // Walks the saved gallery from the last URL to the first, inserting
                            // each one into the adapter as a gallery entry.
                            for (int i = business.getPhotoGallery().size() - 1; i >= 0; i--) {
                                frag.galleryAdapter.insert(new ImageGallery(business.getPhotoGallery().get(i), null, true));
                            }
                        }
                    }

                    frag.emailAddress.setText(members.getEmailAddress());
                    frag.firstName.setText(members.getFirstName());
                    frag.lastName.setText(members.getLastName());
                    frag.phoneNumber.setText(members.getPhoneNumber());
                    // Kept on the form, so the update handler writes back whatever URL the form
                    // holds at that time, starting from this loaded one.
                    frag.profileImageUrl =  members.getPhotoUrl();

                    if (members.getPhotoUrl() != null) {
                        // The application's context, since the user may have left the screen.
                        Glide.with(MyApplication.getContext()).load(members.getPhotoUrl()).apply(new RequestOptions().circleCrop()).into(frag.profileImage);
                    }
                } else {
                    frag.phoneNumber.setText(user.getPhoneNumber());
                    frag.emailAddress.setText(user.getEmail());
                    frag.firstName.setText(user.getDisplayName());
                }

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(DatabaseError err) {
                // On a cancelled read the form is left as it is, and only the indicator is hidden.
                progressBar.setVisibility(View.GONE);
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the request code and grant results to the form's handler.
        fragment.handleGrantWriteExternalFile(requestCode, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Opens the settings screen; the method still returns super's result for every
                // item.
                intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBindData(FormProfileFragment frag) {
        // Starts the asynchronous member load that fills the form.
        bindData(fragment);
    }
}
