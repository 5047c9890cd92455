/*
 * Shows one business listing with a horizontal photo gallery and a button that opens a chat with
 * the business owner. The Business object arrives as a Parcelable intent extra under BUSINESS_TAG
 * and supplies the toolbar title, the text views and the gallery. loadData runs last in onCreate,
 * after every view has been looked up. Extending BaseActivity adds the members listener and the
 * current-user lookup, which the owner check uses to hide the chat button on the owner's own
 * listing. The business is also written to the saved state.
 */
package id.garderio.garderio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import id.garderio.garderio.BaseActivity;
import id.garderio.garderio.R;
import id.garderio.garderio.adapter.ImageGalleryAdapter;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.ImageGallery;

import java.util.ArrayList;
import java.util.List;

public class BusinessDetailActivity extends BaseActivity {

    /**
     * The same key names the intent extra and the saved-state entry.
     */
    public static String BUSINESS_TAG = "BUSINESS_TAG";
    Business business;

    private SharedPreferences sharedPref;
    private TextView businessName;
    private TextView businessAddress;
    private TextView city;
    private TextView category;
    private TextView description;
    private TextView businessUrl;
    private Toolbar toolbar;
    public ImageGalleryAdapter galleryAdapter;
    private RecyclerView imageGallery;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_detail);

        if (getIntent().getParcelableExtra(BUSINESS_TAG) != null)
            business = getIntent().getParcelableExtra(BUSINESS_TAG);

        sharedPref = getSharedPreferences(
                getString(R.string.preference_key), Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is the business name rather than a fixed label.
        getSupportActionBar().setTitle(business.getBusinessName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setTitleTextColor(Color.WHITE);

        businessName = (TextView) findViewById(R.id.business_name);
        businessAddress = (TextView) findViewById(R.id.business_address);
        city = (TextView) findViewById(R.id.city);
        category = (TextView) findViewById(R.id.business_category);

        description = (TextView) findViewById(R.id.business_description);
        businessUrl = (TextView) findViewById(R.id.business_url);
        imageGallery = (RecyclerView) findViewById(R.id.image_gallery_recycler_view);

        actionButton = (Button) findViewById(R.id.chat_button);

        // This is an exact, case-sensitive comparison of the owner's member id with the signed-in
        // uid, unlike the lowercased match in BaseActivity. On a match, GONE removes the button
        // from the layout, so owners get no chat with themselves.
        if (business.getMembers().getMemberId().equals(getCurrentUser().getUid())) {
            actionButton.setVisibility(View.GONE);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Business and its owner are checked again before the intent is built, so a tap
                // with no owner does nothing.
                if (business != null && business.getMembers() != null) {
                    Intent chatIntent = new Intent(BusinessDetailActivity.this, ChatActivity.class);
                    // The owner's member id is passed to ChatActivity as the recipient.
                    chatIntent.putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, business.getMembers().getMemberId());
                    startActivity(chatIntent);
                }
            }
        });


        loadData();
    }

    private void loadData() {
        if (business != null) {
            businessName.setText(business.getBusinessName());
            businessAddress.setText(business.getBusinessAddress());
            city.setText(business.getCity());
            category.setText(business.getCategory());
            description.setText(business.getBusinessDescription());
            businessUrl.setText(business.getBusinessUrl());
            LinearLayoutManager layout = new LinearLayoutManager(this);
            // A horizontal layout makes the photos scroll sideways in a single row.
            layout.setOrientation(LinearLayoutManager.HORIZONTAL);
            imageGallery.setLayoutManager(layout);
            // onDraw is overridden to draw nothing, so no divider line appears.
            // DividerItemDecoration still applies its item offsets, which leaves gaps between the
            // photos.
            imageGallery.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL) {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                }
            });

            // Each gallery URL string becomes one ImageGallery item; with a null gallery, the
            // adapter gets an empty list.
            List<ImageGallery> images = new ArrayList<>();
            if (business.getPhotoGallery() != null) {
                for (String i : business.getPhotoGallery()) {
                    images.add(new ImageGallery(i, null, false));
                }
            }

            galleryAdapter = new ImageGalleryAdapter(images, this, null);
            imageGallery.setAdapter(galleryAdapter);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The business goes into the saved state alongside the intent extra.
        outState.putParcelable(BUSINESS_TAG, business);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The Activity super call runs the one-argument onSaveInstanceState, so outState already
        // holds BUSINESS_TAG here.
        super.onSaveInstanceState(outState, outPersistentState);

        // Only in this persistable variant is the field reassigned, from the value just written
        // under BUSINESS_TAG.
        if (outPersistentState != null) {
            if (outState.containsKey(BUSINESS_TAG)) {
                business = outState.getParcelable(BUSINESS_TAG);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
