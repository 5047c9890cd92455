/*
 * Drives SearchActivity, MainActivity and BusinessDetailActivity under Robolectric against data
 * placed through Fixtures, which is reset and refilled before each test. Each step that builds an
 * activity or opens a dialog is followed by Fixtures.idle before any view is checked. Search
 * results are read from the laid-out RecyclerView rows and sorted by name, so the assertions do
 * not depend on the order in which members arrive.
 */
package id.garderio.garderio;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import id.garderio.garderio.activities.BusinessDetailActivity;
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Searching activated members' businesses, and a business's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class BusinessSearchTest {

    @Before
    public void setUp() {
        Fixtures.reset();
        // The signed-in user's uid is only known at run time, so their own business is found
        // through queries such as bakery rather than by key. The other members use the fixed keys
        // u2 and u3.
        String me = Fixtures.signIn("me@example.com", "secret1").getUid();
        // The last flag is activation. u3 has it false, so Shop Dua must never appear, even though
        // it matches SHOP, Drinks and Bandung.
        Fixtures.member(me, "Ani", "Ani Bakery", "Food", "Bandung", true, true);
        Fixtures.member("u2", "Budi", "Kopi Shop", "Drinks", "Jakarta", true, true);
        Fixtures.member("u3", "Sari", "Shop Dua", "Drinks", "Bandung", true, false);
        // Only u2's first business gets a URL and two gallery photos, and the detail test checks
        // both.
        Fixtures.write("members/u2/business/0/businessUrl", "https://kopi.example.com");
        Fixtures.write("members/u2/business/0/photoGallery", Arrays.asList("file:///a.jpg", "file:///b.jpg"));
    }

    @Test
    public void typingFindsActivatedBusinessesAndTapOpensDetail() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Fixtures.idle();
        RecyclerView list = search.findViewById(R.id.business_recyclerview);
        // At start, with no query, the list is empty rather than showing every business.
        assertEquals(0, list.getAdapter().getItemCount());
        // Matching ignores case: SHOP finds Kopi Shop.
        assertEquals(Arrays.asList("Kopi Shop"), type(search, "SHOP")); // Sari is not activated
        assertEquals(Arrays.asList("Ani Bakery"), type(search, "ani m")); // owner's name
        assertEquals(Arrays.asList("Ani Bakery", "Kopi Shop"), type(search, "serves")); // description
        // Clearing the query empties the list again.
        assertEquals(Arrays.asList(), type(search, ""));

        type(search, "kopi");
        // Only Kopi Shop matches kopi, so child 0 is its card.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(BusinessDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void categoryOrCityListsItsBusinessesAtOnce() {
        // Written before MainActivity is built, so the single read of categories sees both names
        // in this order.
        Fixtures.write("categories", Arrays.asList("Food", "Drinks"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_categories);
        Fixtures.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is Drinks. Shop Dua is also Drinks but not activated, which leaves only Kopi Shop.
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("Kopi Shop"), names(start(intent)));
        // The city filter is tested by building the Intent directly instead of going through the
        // dialog. Bandung holds Ani Bakery and the non-activated Shop Dua.
        Intent byCity = new Intent().putExtra(SearchActivity.FILTER_CITY, "Bandung");
        assertEquals(Arrays.asList("Ani Bakery"), names(start(byCity)));
    }

    @Test
    public void detailShowsBusinessAndChatOpensWithOwner() {
        BusinessDetailActivity detail = detail("kopi");
        assertEquals("Kopi Shop", text(detail, R.id.business_name));
        assertEquals("Jl. Merdeka 1", text(detail, R.id.business_address));
        assertEquals("Jakarta", text(detail, R.id.city));
        assertEquals("Drinks", text(detail, R.id.business_category));
        assertEquals("Kopi Shop serves the city", text(detail, R.id.business_description));
        assertEquals("https://kopi.example.com", text(detail, R.id.business_url));
        RecyclerView gallery = detail.findViewById(R.id.image_gallery_recycler_view);
        // The two gallery URLs written in setUp become two gallery items.
        assertEquals(2, gallery.getAdapter().getItemCount());

        detail.findViewById(R.id.chat_button).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with u2, the key under which setUp created the owner of Kopi Shop.
        assertEquals("u2", chat.getStringExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID));
    }

    @Test
    public void ownBusinessHasNoChatButton() {
        // The bakery query finds the signed-in user's own business, and its detail screen hides
        // the chat button.
        assertEquals(View.GONE, detail("bakery").findViewById(R.id.chat_button).getVisibility());
    }

    /** Searches for query, taps the first card and opens the screen it asks for. */
    private static BusinessDetailActivity detail(String query) {
        // An Intent with no extras starts an unfiltered search.
        SearchActivity search = start(new Intent());
        type(search, query);
        ((RecyclerView) search.findViewById(R.id.business_recyclerview)).getChildAt(0)
                .findViewById(R.id.card_view).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        // The detail screen is built from the very Intent the card click sent, so it gets exactly
        // the extras the search passed.
        BusinessDetailActivity detail = Robolectric.buildActivity(BusinessDetailActivity.class, next).setup().get();
        Fixtures.idle();
        return detail;
    }

    private static SearchActivity start(Intent intent) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        Fixtures.idle();
        return activity;
    }

    private static List<String> type(SearchActivity search, String query) {
        ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView()).setQuery(query, false);
        return names(search);
    }

    private static List<String> names(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.business_recyclerview);
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out into a phone-sized box before its children are counted. Without this, getChildCount
        // would find no rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.business_name)).getText().toString());
        }
        Collections.sort(names); // members come in key order, and the signed-in user's uid is random
        return names;
    }

    private static String text(BusinessDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
