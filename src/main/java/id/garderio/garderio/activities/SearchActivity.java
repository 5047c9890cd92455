/*
 * Lists businesses for searching, built from a single read of all members. Only members marked
 * activated count, and when the intent carries a category or city, only businesses matching one of
 * them are kept and shown at once. The search view in the action bar starts expanded and filters
 * the loaded list in memory on each keystroke by business name, member name or description.
 * Collapsing the search view closes the screen.
 */
package id.garderio.garderio.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.R;
import id.garderio.garderio.adapter.BusinessAdapter;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the category and city filters; either may be absent.
     */
    public static String FILTER_CATEGORY = "FILTER_CATEGORY";
    public static String FILTER_CITY = "FILTER_CITY";

    private List<Business> businessList;
    private String filterCategory;
    private String filterCity;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private BusinessAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        filterCategory = getIntent().getStringExtra(FILTER_CATEGORY);
        filterCity = getIntent().getStringExtra(FILTER_CITY);

        recyclerView = (RecyclerView) findViewById(R.id.business_recyclerview);
        businessList = new ArrayList<>();
        // The adapter is told whether each filter is absent.
        adapter = new BusinessAdapter(businessList, this, (filterCity == null), (filterCategory == null));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.search_view_menu_item, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);

        // Collapsing the search action view finishes the screen, so backing out of the search
        // leaves it.
        searchViewItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });

        // The search field opens already expanded, so the user can type at once.
        searchViewItem.expandActionView();

        final SearchView searchViewAndroidActionBar = (SearchView) searchViewItem.getActionView();
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchViewAndroidActionBar.clearFocus();
                filterList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                filterList(newText);
                return true;

            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the shown list from businessList for a query; a null or empty query shows an empty
     * list, not every business.
     */
    private void filterList(String query) {

        List<Business> filterList = new ArrayList<>();

        if(businessList != null && query != null && !query.equals("")) {
            for (Business b : businessList) {
                // Only businesses whose member is activated can match.
                if (b.getMembers().getHas_activate() != null && b != null && b.getMembers().getHas_activate()) {
                    // The member name is built in lower case, so first name "Ana" and last name
                    // "Lee" give "ana lee" and a query "A L" matches it.
                    String memberName = (b.getMembers().getFirstName() != null? b.getMembers().getFirstName().toLowerCase() + " " : "");
                    memberName += (b.getMembers().getLastName() != null? b.getMembers().getLastName().toLowerCase() : "");

                    // Matching is a case-insensitive substring test on any of three fields; the
                    // first match is enough.
                    if ((b.getBusinessName() != null && b.getBusinessName().toLowerCase().contains(query.toLowerCase())) ||
                            memberName.contains(query.toLowerCase()) ||
                            (b.getBusinessDescription() != null && b.getBusinessDescription().toLowerCase().contains(query.toLowerCase()))) {
                        filterList.add(b);
                    }
                }
            }

            adapter.setData(filterList);
        } else {
            adapter.setData(filterList);
        }
    }

    /**
     * Reads the members node once; later changes in the database do not update this list.
     */
    private void loadData() {
        ValueEventListener memberListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Business> businessList = new ArrayList<>();
                for(DataSnapshot memberSnapshot : dataSnapshot.getChildren()) {
                    Members tmpMember = memberSnapshot.getValue(Members.class);

                    // A member whose activation flag is missing or false is skipped with all their
                    // businesses.
                    if(!(tmpMember.getHas_activate() != null && tmpMember.getHas_activate())) {
                        continue;
                    }

                    if(tmpMember.getBusiness() != null && tmpMember.getBusiness().size() > 0) {
                        for(Business b : tmpMember.getBusiness()) {
                            // With no filters every business is kept; otherwise a business is kept
                            // if it matches either the category or the city, so with category "x"
                            // and a city set, a business of category "y" in that city is still
                            // kept.
                            if (filterCategory == null && filterCity == null) {
                                // The owning member is attached to each business because the
                                // search and the adapter read member data from it.
                                b.setMembers(tmpMember);
                                businessList.add(b);
                            } else if (filterCategory != null && b.getCategory() != null && b.getCategory().equals(filterCategory)) {
                                b.setMembers(tmpMember);
                                businessList.add(b);
                            } else if (filterCity != null && b.getCity() != null && b.getCity().equals(filterCity)) {
                                b.setMembers(tmpMember);
                                businessList.add(b);
                            }
                        }
                    }
                }

                // The loaded list replaces the field that filterList searches; it is shown at once
                // only when a filter was given, and otherwise stays hidden until a query is typed.
                SearchActivity.this.businessList = businessList;
                if(filterCity != null || filterCategory != null) {
                    adapter.setData(SearchActivity.this.businessList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(SearchActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        FirebaseHelper.getDbRef().child(MainActivity.FIREBASE_FIELD_MEMBERS).addListenerForSingleValueEvent(memberListener);
    }
}
