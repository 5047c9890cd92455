/*
 * Tests the main screen for a paid, active member, with two categories and two cities stored as
 * lists. It covers two things: the bottom navigation, where each item should put its own fragment
 * in the container, and the toolbar menu. Search opens without filters, while the category and
 * city items show a list dialog whose chosen entry is passed to SearchActivity as a filter.
 */
package id.garderio.garderio.activities;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import id.garderio.garderio.Fixtures;
import id.garderio.garderio.R;
import id.garderio.garderio.fragments.FeedFragment;
import id.garderio.garderio.fragments.MessageUserFragment;
import id.garderio.garderio.fragments.NewsFragment;
import id.garderio.garderio.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Fixtures.reset();
        String uid = Fixtures.signIn("ani@example.com", "secret1").getUid();
        // Paid and active, so the member can use the main screen.
        Fixtures.member(uid, "Ani", "Kopi Ani", "Food", "Jakarta", true, true);
        Fixtures.write("categories", Arrays.asList("Food", "Fashion"));
        Fixtures.write("cities", Arrays.asList("Jakarta", "Bandung"));
        // The categories and cities are written before the screen opens.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
    }

    /**
     * Whatever fragment currently fills the container.
     */
    private Fragment section() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void bottomNavigationSwitchesTheFourSections() {
        // The feed is shown before any navigation.
        assertEquals(FeedFragment.class, section().getClass());
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.bottom_navigation);
        // items and sections pair up by index. Feed comes last, so the test also checks a return
        // to the first section.
        int[] items = {R.id.nav_news, R.id.nav_messages, R.id.nav_profile, R.id.nav_feed};
        Class<?>[] sections = {NewsFragment.class, MessageUserFragment.class, ProfileFragment.class, FeedFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            Fixtures.idle();
            // The idle commits each fragment transaction before the check.
            assertEquals(sections[i], section().getClass());
        }
    }

    @Test
    public void toolbarMenuOpensSearchUnfilteredOrByCategoryOrCity() {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Search from the toolbar carries neither filter.
        assertNull(search.getStringExtra(SearchActivity.FILTER_CATEGORY));
        assertNull(search.getStringExtra(SearchActivity.FILTER_CITY));

        shadowOf(activity).clickMenuItem(R.id.action_categories);
        // Lets the categories load and the dialog show.
        Fixtures.idle();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries, matching the two stored categories.
        assertEquals(2, categories.getListView().getAdapter().getCount());
        // Position 1 is "Fashion" in the stored order.
        shadowOf(categories.getListView()).performItemClick(1);
        assertEquals("Fashion", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchActivity.FILTER_CATEGORY));

        shadowOf(activity).clickMenuItem(R.id.action_cities);
        Fixtures.idle();
        AlertDialog cities = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is "Jakarta".
        shadowOf(cities.getListView()).performItemClick(0);
        assertEquals("Jakarta", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchActivity.FILTER_CITY));
    }
}
