/*
 * Runs a business-profile form: it binds text fields, two spinners, a profile picture and a
 * horizontal image gallery, and registers a validation rule for most text fields. bindViews starts
 * one-time reads of the "categories" and "cities" nodes in Firebase Realtime Database, and
 * loadData hands the fragment to bindDataInterface only after both reads have ended, whether they
 * succeeded or were cancelled. Each picked image takes the same path: it is copied into the cache
 * directory, compressed to at most 960x720 at quality 90, read into memory and uploaded to
 * Firebase Storage under a name built from Util.md5 of its bytes. Gallery picks first pass a
 * storage-permission check, and a pick that is waiting on that permission is kept in imageUri
 * until onRequestPermissionsResult resumes it.
 */
package id.garderio.garderio.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

import id.garderio.garderio.MyApplication;
import id.garderio.garderio.R;
import id.garderio.garderio.adapter.ImageGalleryAdapter;
import id.garderio.garderio.models.ImageGallery;
import id.garderio.garderio.util.Util;
import id.zelory.compressor.Compressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormProfileFragment extends Fragment {

    /**
     * Checked in handleGrantWriteExternalFile, so only the request made by
     * isStoragePermissionGranted resumes the pending gallery upload.
     */
    private static final int WRITE_EXTERNAL_FILE_PERMISSIONS_REQUEST_CODE = 300;
    public static int RESULT_LOAD_IMAGE = 1;
    /**
     * Makes the cache file prefix: four-digit year, month and day, an underscore, then 24-hour
     * hours, minutes and seconds. createTempFile appends random characters, so two picks in the
     * same second still get different files.
     */
    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Set by the host; if it is still null when both lists finish loading, onBindData is not
     * called, because loadData runs only from the load callbacks and at the end of bindViews.
     */
    public BindDataInterface bindDataInterface;

    public EditText businessName;
    public EditText businessAddress;
    public EditText businessDescription;

    public EditText firstName;
    public EditText lastName;
    public EditText emailAddress;
    public EditText phoneNumber;
    public ImageView profileImage;
    /**
     * Stays null until a profile upload succeeds, and then holds that upload's download URL.
     */
    public String profileImageUrl;
    public EditText businessUrl;

    public AppCompatSpinner businessCategory;
    public ArrayAdapter<String> categoryAdapter;
    public AppCompatSpinner businessCity;
    public ArrayAdapter<String> cityAdapter;

    public RecyclerView galleryRecyclerView;
    public ImageGalleryAdapter galleryAdapter;

    private SimpleDateFormat dateFormatter;
    /**
     * Path of the latest gallery pick, kept so a granted permission can upload it later; each new
     * pick overwrites it.
     */
    private String imageUri;
    private ProgressBar progressbarProfile;

    public AwesomeValidation mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

    /**
     * Both flags are set on success and on cancel, so a failed list read still lets binding go
     * ahead. Nothing resets them to false, which is why bindViews ends with its own loadData call.
     */
    private boolean doneLoadCategory = false;
    private boolean doneLoadCity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_profile, container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale.US keeps the digits in file names ASCII whatever the device locale is.
        dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /**
     * Sends the picked file's path straight to uploadProfileImage, with no storage-permission
     * check, unlike the gallery path.
     */
    private View.OnClickListener onClickProfileImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PickImageDialog.build(new PickSetup().setButtonOrientation(LinearLayout.HORIZONTAL))
                    .setOnPickResult(new IPickResult() {
                        @Override
                        public void onPickResult(PickResult r) {
                            uploadProfileImage(r.getPath());
                        }
                    })
                    .show(getActivity().getSupportFragmentManager());
        }
    };

    /**
     * Looks up every view, attaches the validation rules, starts both list reads and builds the
     * gallery, then tries binding at once.
     */
    private void bindViews(View view){
        businessName = (EditText)view.findViewById(R.id.business_name);
        businessAddress = (EditText)view.findViewById(R.id.business_address);
        businessDescription = (EditText)view.findViewById(R.id.business_description);

        firstName = (EditText)view.findViewById(R.id.first_name);
        lastName = (EditText)view.findViewById(R.id.last_name);
        emailAddress = (EditText)view.findViewById(R.id.email_address);
        phoneNumber = (EditText)view.findViewById(R.id.phone_number);
        profileImage = (ImageView)view.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(onClickProfileImage);

        businessUrl = (EditText)view.findViewById(R.id.business_url);

        businessCategory = (AppCompatSpinner)view.findViewById(R.id.business_category);
        businessCity = (AppCompatSpinner)view.findViewById(R.id.business_city);
        progressbarProfile = (ProgressBar)view.findViewById(R.id.progressbar_profile);

        // The character class covers letters, digits and whitespace only.
        mAwesomeValidation.addValidation(firstName, "[a-zA-Z\\s0-9]+", "Enter First Name");
        mAwesomeValidation.addValidation(lastName, "[a-zA-Z\\s0-9]+", "Enter Last Name");
        mAwesomeValidation.addValidation(emailAddress, Patterns.EMAIL_ADDRESS, "Enter Email Address");
        // Accepts an optional country code of one to three digits with an optional plus, then
        // 3-3-4 digits separated by spaces, dots, dashes or parentheses, then an optional " x"
        // extension. For example, "+1 (555) 123-4567 x89" matches as "+1", " (", "555", ") ",
        // "123", "-", "4567", " x89".
        mAwesomeValidation.addValidation(phoneNumber, "\\s*(?:\\+?(\\d{1,3}))?[-. (]*(\\d{3})[-. )]*(\\d{3})[-. ]*(\\d{4})(?: *x(\\d+))?\\s*", "Enter Phone Number");
        mAwesomeValidation.addValidation(businessName, "[a-zA-Z\\s0-9]+", "Enter Business Name");
        // ".+" only requires at least one character.
        mAwesomeValidation.addValidation(businessAddress, ".+", "Enter Business Address");
        mAwesomeValidation.addValidation(businessDescription, ".+", "Enter Business Description");


        // One-time read; every child must be a plain string. A later load replaces the adapter
        // rather than updating it. The spinner's context stays valid after the fragment is left.
        FirebaseDatabase.getInstance().getReference("categories").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> categories = new ArrayList<>();

                // A read without a query returns children in key order, so the spinner lists them
                // in that order.
                for (DataSnapshot areaSnapshot: dataSnapshot.getChildren()) {
                    categories.add(areaSnapshot.getValue(String.class));
                }

                categoryAdapter = new ArrayAdapter<String>(businessCategory.getContext(), android.R.layout.simple_spinner_dropdown_item,
                        categories.toArray(new String[0]));
                businessCategory.setAdapter(categoryAdapter);

                // The flag is set after the adapter is attached, so onBindData sees a filled
                // spinner and can select an item in it.
                doneLoadCategory = true;
                loadData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancel the spinner gets no adapter and categoryAdapter may still be null when
                // onBindData runs.
                doneLoadCategory = true;
                loadData();
            }
        });

        // Mirrors the categories read with its own flag; the two reads may finish in either order,
        // and the second to finish triggers onBindData.
        FirebaseDatabase.getInstance().getReference("cities").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> cities = new ArrayList<>();

                for (DataSnapshot areaSnapshot: dataSnapshot.getChildren()) {
                    cities.add(areaSnapshot.getValue(String.class));
                }

                cityAdapter = new ArrayAdapter<>(businessCity.getContext(), android.R.layout.simple_spinner_dropdown_item,
                        cities.toArray(new String[0]));
                businessCity.setAdapter(cityAdapter);

                doneLoadCity = true;
                loadData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                doneLoadCity = true;
                loadData();
            }
        });


        galleryRecyclerView = (RecyclerView) view.findViewById(R.id.image_gallery_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryRecyclerView.setLayoutManager(linearLayoutManager);
        // Overriding onDraw with an empty body stops the divider from being painted, while the
        // inherited item offsets still space out the pictures.
        galleryRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            }
        });

        List<ImageGallery> galleryList = new ArrayList<>();
        // The adapter receives a list holding one null element rather than an empty list.
        galleryList.add(null);

        galleryAdapter = new ImageGalleryAdapter(galleryList, getActivity(), new ImageGalleryAdapter.OnImagePickedListener() {
            @Override
            public void onPickResult(PickResult r) {
                // Stored before the check, because when a permission request is made,
                // handleGrantWriteExternalFile takes the path from this field.
                imageUri = r.getPath();
                if(isStoragePermissionGranted()) {
                    uploadImage(r.getPath());
                }
            }

            @Override
            public void onCancelClick() {

            }
        });

        galleryRecyclerView.setAdapter(galleryAdapter);

        loadData();

    }

    /**
     * Host callback that receives this fragment once both spinner lists have been attempted, so
     * the host can fill the fields.
     */
    public interface BindDataInterface {
        void onBindData(FormProfileFragment formProfileFragment);
    }

    /**
     * Binding needs both reads finished and a callback set; any call missing one of these does
     * nothing.
     */
    private void loadData() {
        if(doneLoadCategory && doneLoadCity && bindDataInterface != null) {
            bindDataInterface.onBindData(this);
        }
    }

    /**
     * A placeholder item is inserted at once, removed if the upload fails and filled in if it
     * succeeds. The adapter's own id lookup finds it again, since its position may shift during
     * the upload.
     */
    private void uploadImage(String imageUri) {
        final ImageGallery item = new ImageGallery();
        item.setCanDelete(true);
        galleryAdapter.insert(item);
        try {

            final File sourceFile = new File(imageUri);

            // Passing a null suffix makes createTempFile use ".tmp", and the file sits in the
            // app's cache directory.
            File fileTmp = File.createTempFile("garderio_" + dateFormatter.format(new Date()), null, getContext().getCacheDir());
            copyFile(sourceFile, fileTmp);
            if(fileTmp.exists()) {
                File bmp = new Compressor(getContext())
                        .setMaxWidth(960)
                        .setMaxHeight(720)
                        .setQuality(90)
                        .compressToFile(fileTmp);
                // The compressed picture is bounded to 960x720, so its length fits in an int.
                int size = (int) bmp.length();
                byte[] data = new byte[size];
                // A failed read goes to the outer catch, so no partial bytes are uploaded.
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(bmp))) {
                    buf.read(data, 0, data.length);
                }
                // The compressed file is deleted once its bytes are in memory. The cache copy is
                // kept until one of the upload listeners deletes it.
                bmp.delete();

                final String md5 = Util.md5(data);
                // The name comes from the image bytes, so uploading identical bytes again writes
                // to the same storage path instead of adding a new object.
                StorageReference refImages = FirebaseStorage.getInstance().getReference().child("images/" + md5);

                UploadTask uploadTask = refImages.putBytes(data);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // The cache copy is deleted once the upload ends, and the picture's
                        // placeholder goes again.
                        fileTmp.delete();
                        galleryAdapter.getData().remove(item);
                        galleryAdapter.notifyDataSetChanged();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        Uri downloadUrl = taskSnapshot.getDownloadUrl();

                        fileTmp.delete();

                        item.setImageUrl(downloadUrl.toString());
                        // Points at the originally picked file, not the cache copy, which has
                        // already been deleted at this point.
                        item.setImagePath(Uri.fromFile(sourceFile));
                        // getIndex returns -1 when the placeholder is no longer in the list; in
                        // that case nothing is replaced.
                        int index = galleryAdapter.getIndex(item.getId());
                        if (index != -1) {
                            galleryAdapter.replace(item, index);
                        }
                    }
                });
            } else {
                Toast.makeText(getActivity(),
                        "Error: temp file not found", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException ex) {
            // Covers failures in temp-file creation, copying, compression and reading; the
            // placeholder is removed and the message is shown.
            ex.printStackTrace();
            galleryAdapter.getData().remove(item);
            galleryAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only forwards to the superclass; picks arrive through the dialog listeners instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handleGrantWriteExternalFile(requestCode, grantResults);
    }

    /**
     * Public so the code receiving permission results can pass them on. A denial does nothing, and
     * no placeholder exists yet because uploadImage never ran.
     */
    public void handleGrantWriteExternalFile(int requestCode, @NonNull int[] grantResults) {
        if(requestCode == WRITE_EXTERNAL_FILE_PERMISSIONS_REQUEST_CODE) {
            // The result arrays are empty when the permission request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadImage(imageUri);
            }
        }
    }

    /**
     * Returns true below Android M, where storage permission is granted at install, or when it is
     * already held. Otherwise it fires an asynchronous request and returns false, so the caller
     * leaves the upload to handleGrantWriteExternalFile.
     */
    public boolean isStoragePermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_FILE_PERMISSIONS_REQUEST_CODE);
                result = false;
            }
        }

        return result;
    }

    /**
     * Does nothing when the source file is missing. transferFrom copies source.size() bytes into
     * the destination, starting at position 0. The finally block closes the source even if opening
     * the destination throws.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel source = new FileInputStream(sourceFile)
                    .getChannel();
            FileChannel destination = null;
            try {
                destination = new FileOutputStream(destFile)
                        .getChannel();
                if (destination != null && source != null) {
                    destination.transferFrom(source, 0, source.size());
                }
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        }
    }

    /**
     * Follows the same pipeline as uploadImage, but without a permission check or placeholder. On
     * success it keeps the URL in profileImageUrl and shows the picture circle-cropped.
     */
    private void uploadProfileImage(String imageUri) {
        try {
            final File sourceFile = new File(imageUri);

            File fileTmp = File.createTempFile("garderio_" + dateFormatter.format(new Date()), null,
                    getContext().getCacheDir());
            copyFile(sourceFile, fileTmp);
            if (fileTmp.exists()) {
                File bmp = new Compressor(getContext())
                        .setMaxWidth(960)
                        .setMaxHeight(720)
                        .setQuality(90)
                        .compressToFile(fileTmp);
                int size = (int) bmp.length();
                byte[] data = new byte[size];
                // A failed read goes to the outer catch, so no partial bytes are uploaded.
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(bmp))) {
                    buf.read(data, 0, data.length);
                }
                bmp.delete();

                final String md5 = Util.md5(data);
                // The bar appears only once compression and hashing are done; failures before this
                // point show only a toast.
                progressbarProfile.setVisibility(View.VISIBLE);
                StorageReference refImages = FirebaseStorage.getInstance().getReference().child("images/" + md5);

                UploadTask uploadTask = refImages.putBytes(data);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        fileTmp.delete();
                        progressbarProfile.setVisibility(View.GONE);
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                        fileTmp.delete();
                        profileImageUrl = downloadUrl.toString();
                        // Glide is given the application context, so the load is tied to the
                        // application's lifecycle rather than this fragment's.
                        Glide.with(MyApplication.getContext()).load(profileImageUrl)
                                .apply(RequestOptions.circleCropTransform())
                                .into(profileImage);

                        progressbarProfile.setVisibility(View.GONE);
                    }
                });
            } else {
                Toast.makeText(getActivity(),
                        "Error: temp file not found", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException ex) {
            // Hiding the bar here also covers failures that happened before it was shown, which
            // has no visible effect.
            progressbarProfile.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
