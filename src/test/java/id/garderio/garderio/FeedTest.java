/*
 * Checks the feed on the main screen with two seeded posts: p1 by budi with an image, and p2 by
 * the user without one. setUp opens MainActivity and keeps its post list, and rows are bound
 * through Fixtures.row. openMenu finds the newest popup's list among the window manager's views
 * and keeps it in popup, where titles and pick act on it, so openMenu must come before pick. post
 * also builds the posts CommentsTest and CreatePostTest use. Listener counts check that rebinding
 * cards and switching sections release what they register.
 */
package id.garderio.garderio;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.garderio.garderio.activities.BusinessDetailActivity;
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.Post;

import static id.garderio.garderio.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed, the first section of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private String me;
    private MainActivity main;
    private RecyclerView list;
    /**
     * The ListView of the popup last opened by openMenu.
     */
    private ListView popup;

    @Before
    public void setUp() {
        Fixtures.reset();
        me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
        Fixtures.member("budi", "Budi", "Budi Coffee", "Food", "Jakarta", true, true);
        // The test expects p2, built second, at the top of the newest-first feed.
        Fixtures.write("posts/p1", post("budi", "Fresh beans today", "file:///beans.png"));
        Fixtures.write("posts/p2", post(me, "Open on Sunday", null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        list = main.findViewById(R.id.post_recycler_view);
    }

    /**
     * createdAt is 5 × 60000 = 300000 ms in the past, shown as "5 minutes ago"; a null image
     * leaves images null rather than an empty list.
     */
    static Post post(String memberId, String text, String image) {
        Post p = new Post();
        p.setMemberId(memberId);
        p.setDescription(text);
        p.setImages(image == null ? null : Arrays.asList(image));
        p.setCreatedAt(System.currentTimeMillis() - 5 * 60000);
        return p;
    }

    @Test
    public void feedShowsNewestFirstWithLikesImageCommentsAndAdd() {
        View mine = Fixtures.row(list, 0);
        assertEquals("Ana Member", text(mine, R.id.member_name));
        assertEquals("Ana Bakery", text(mine, R.id.business_name));
        assertEquals("5 minutes ago", text(mine, R.id.post_time));
        assertEquals("Open on Sunday", text(mine, R.id.post_description));
        assertEquals("Budi Coffee", text(Fixtures.row(list, 1), R.id.business_name));

        // A like stores the uid under posts/p2/likes/<uid> and swaps the icon to the filled
        // drawable, compared by constant state. A second tap must remove the like, and with it the
        // whole likes node, since read returns null for it.
        mine.findViewById(R.id.like).performClick();
        Fixtures.idle();
        assertEquals(me, Fixtures.read("posts/p2/likes/" + me));
        assertEquals("1 likes", text(mine, R.id.like_count));
        assertEquals(main.getDrawable(R.drawable.ic_favorite_black_24px).getConstantState(),
                mine.findViewById(R.id.like).getBackground().getConstantState());
        mine.findViewById(R.id.like).performClick();
        Fixtures.idle();
        assertNull(Fixtures.read("posts/p2/likes"));
        assertEquals("0 likes", text(mine, R.id.like_count));

        // Only p1 has an image; tapping it must show a dialog.
        Fixtures.row(list, 1).findViewById(R.id.post_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        mine.findViewById(R.id.comment).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("p2", ((Post) detail.getParcelableExtra(PostDetailActivity.POST_EXTRA)).getPostId());
        main.findViewById(R.id.add_new_post).performClick();
        assertEquals(CreatePostActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOffersEditAndDeleteOnOwnPostsAndMessageAndBusinessOnOthers() {
        // The own post's menu lists Delete and Edit, and Edit starts the editor with POST_ID p2.
        // Delete asks first; confirming removes p2, leaving budi's post as the only row, whose
        // menu lists Send message and View business.
        assertEquals(Arrays.asList("Delete", "Edit"), openMenu());
        pick("Edit");
        assertEquals("p2", shadowOf(main).getNextStartedActivity().getStringExtra(CreatePostActivity.POST_ID));

        openMenu();
        pick("Delete");
        assertNotNull(Fixtures.read("posts/p2")); // asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Fresh beans today", text(Fixtures.row(list, 0), R.id.post_description));
        assertEquals(1, list.getAdapter().getItemCount());

        assertEquals(Arrays.asList("Send message", "View business"), openMenu());
        pick("Send message");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("budi", chat.getStringExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID));
        openMenu();
        pick("View business");
        Business business = shadowOf(main).getNextStartedActivity().getParcelableExtra(BusinessDetailActivity.BUSINESS_TAG);
        assertEquals("Budi Coffee", business.getBusinessName());
        // Changing budi's record after the tap must start no further activity.
        Fixtures.member("budi", "Budi", "Budi Coffee", "Food", "Bandung", true, true); // a later change opens nothing
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cardsShowOnlyTheirOwnPostAndTheFeedLetsGoOfItsListeners() {
        list.setItemAnimator(null);
        Fixtures.row(list, 1);
        // Count after the first bind; rebinding after notifyDataSetChanged must leave it
        // unchanged.
        int shown = Fixtures.listeners();
        list.getAdapter().notifyDataSetChanged();
        Fixtures.row(list, 1);
        assertEquals(shown, Fixtures.listeners()); // binding again adds none

        Members cici = new Members();
        cici.setFirstName("Cici");
        cici.setLastName("Member");
        // Cici's record has names only and no business.
        Fixtures.write("members/cici", cici);
        Fixtures.write("posts/p2", null);
        Fixtures.row(list, 0); // the deleted post's card is recycled ...
        Fixtures.write("posts/p3", post("cici", "Hello", null)); // ... for an author without a business
        Fixtures.row(list, 0);
        // The user's own record changes after the card was reused; the card must still show Cici's
        // name and an empty business.
        Fixtures.member(me, "Anna", "Ana Bakery", "Food", "Bandung", true, true);
        View card = Fixtures.row(list, 0);
        assertEquals("Cici Member", text(card, R.id.member_name));
        assertEquals("", text(card, R.id.business_name));
        // An author with no member record still shows the post text, and View business on it
        // starts nothing.
        Fixtures.write("posts/p4", post("ghost", "Nobody's post", null)); // its author has no record
        assertEquals("Nobody's post", text(Fixtures.row(list, 0), R.id.post_description));
        openMenu();
        pick("View business");
        assertNull(shadowOf(main).getNextStartedActivity());

        // Switching to news and back, then binding a row, must leave the count unchanged, so the
        // old feed's listeners are released.
        int feed = Fixtures.listeners();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.nav_news);
        navigation.setSelectedItemId(R.id.nav_feed);
        Fixtures.idle();
        Fixtures.row((RecyclerView) main.findViewById(R.id.post_recycler_view), 2);
        assertEquals(feed, Fixtures.listeners());
    }

    /** Taps the top row's ⋮ and returns the titles the popup lists. */
    private List<String> openMenu() {
        // Taps the more button on the top row, which opens the popup menu.
        Fixtures.row(list, 0).findViewById(R.id.bt_more).performClick();
        Fixtures.idle();
        // ReflectionHelpers reads WindowManagerGlobal's private list of window roots; its last
        // entry is the newest window, the popup.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        popup = findList(windows.get(windows.size() - 1));
        return titles();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) {
            titles.add(popup.getItemAtPosition(i).toString());
        }
        return titles;
    }

    private void pick(String title) {
        // indexOf gives -1 for a title the popup does not list.
        popup.performItemClick(null, titles().indexOf(title), 0);
        Fixtures.idle();
    }

    private static ListView findList(View v) {
        // Depth-first: the loop runs only for a ViewGroup that is not itself a ListView and
        // returns the first ListView among its children; otherwise v is returned if it is a
        // ListView, else null.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return v instanceof ListView ? (ListView) v : null;
    }
}
