/*
 * Hosts one section fragment at a time in R.id.container. Each bottom-navigation selection builds
 * a new fragment, replaces whatever was there and sets the toolbar title from the menu item. The
 * toolbar menu opens SearchActivity either plain or with a filter extra. That filter's value is
 * picked from a dialog filled by a one-time read of a database list. Permission results that reach
 * this activity are passed on to whichever section is in the container.
 */
package id.garderio.garderio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.R;
import id.garderio.garderio.fragments.FeedFragment;
import id.garderio.garderio.fragments.MessageUserFragment;
import id.garderio.garderio.fragments.NewsFragment;
import id.garderio.garderio.fragments.ProfileFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: feed, news, conversations and profile, switched by the bottom navigation,
 * with search and browsing by category or city in the toolbar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Top-level database node names, read by other classes such as MessageUserFragment, which
     * looks up member records under members.
     */
    public static final String FIREBASE_FIELD_MEMBERS = "members";
    public static final String FIREBASE_FIELD_POSTS = "posts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_news:
                        showSection(new NewsFragment(), item.getTitle());
                        return true;
                    case R.id.nav_messages:
                        showSection(new MessageUserFragment(), item.getTitle());
                        return true;
                    case R.id.nav_profile:
                        showSection(new ProfileFragment(), item.getTitle());
                        return true;
                    // Any other item, including nav_feed, shows the feed. Every branch returns
                    // true, so the tapped item is shown as selected.
                    default:
                        showSection(new FeedFragment(), item.getTitle());
                        return true;
                }
            }
        });
        // Only on a fresh start: selecting the feed item fires the listener above, which loads the
        // first section. After recreation the fragment manager restores the existing section, and
        // selecting again would replace it with a new feed.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(R.id.nav_feed);
        }
    }

    private void showSection(Fragment fragment, CharSequence title) {
        getSupportActionBar().setTitle(title);
        // replace removes the previous section, so the container holds one fragment. commit is
        // asynchronous, so the new section is not attached until the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The profile form asks for the storage permission through this activity: the answer is
     * handed on to the section shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The section is whatever replace last put into the container. If none is attached yet,
        // the result goes nowhere.
        Fragment section = getSupportFragmentManager().findFragmentById(R.id.container);
        if (section != null) {
            section.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.action_categories:
                // The first argument is the database node to list, the second is the extra key
                // SearchActivity reads, and the menu item's title becomes the dialog title.
                chooseFilter("categories", SearchActivity.FILTER_CATEGORY, item.getTitle());
                return true;
            case R.id.action_cities:
                chooseFilter("cities", SearchActivity.FILTER_CITY, item.getTitle());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists the names stored under node; the one chosen opens the search filtered by it.
     */
    private void chooseFilter(String node, final String filterExtra, final CharSequence title) {
        // A single read, so later changes to the list do not update a dialog that is already
        // shown.
        FirebaseDatabase.getInstance().getReference(node).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<String> names = new ArrayList<>();
                // Names are added in the order the snapshot gives them. The click handler indexes
                // this same list with which, so the tapped row maps to its name.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    names.add(ds.getValue(String.class));
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                                // Only the chosen name is passed, under the extra key for category
                                // or city. For example, tapping row 1 of [Food, Drinks] sends
                                // Drinks.
                                intent.putExtra(filterExtra, names.get(which));
                                startActivity(intent);
                            }
                        })
                        .show();
            }

            // A failed read shows neither a dialog nor a message.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
