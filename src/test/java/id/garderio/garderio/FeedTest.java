package id.garderio.garderio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import id.garderio.garderio.activities.BusinessDetailActivity;
import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.models.Business;
import id.garderio.garderio.models.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the feed, the first section of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private String me;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Fixtures.reset();
        me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
        Fixtures.member("budi", "Budi", "Budi Coffee", "Food", "Jakarta", true, true);
        Fixtures.write("posts/p1", post("budi", "Fresh beans today", "file:///beans.png"));
        Fixtures.write("posts/p2", post(me, "Open on Sunday", null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        list = main.findViewById(R.id.post_recycler_view);
        layout();
    }

    static Post post(String memberId, String text, String image) {
        Post p = new Post();
        p.setMemberId(memberId);
        p.setDescription(text);
        p.setImages(image == null ? null : Arrays.asList(image));
        p.setCreatedAt(System.currentTimeMillis() - 5 * 60000);
        return p;
    }

    private void layout() {
        Fixtures.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsNewestFirstWithLikesImageCommentsAndAdd() {
        assertEquals(2, list.getAdapter().getItemCount());
        View mine = row(0);
        assertEquals("Ana Member", text(mine, R.id.member_name));
        assertEquals("Ana Bakery", text(mine, R.id.business_name));
        assertEquals("5 minutes ago", text(mine, R.id.post_time));
        assertEquals("Open on Sunday", text(mine, R.id.post_description));
        assertEquals(View.GONE, mine.findViewById(R.id.post_image).getVisibility());
        assertEquals("Budi Coffee", text(row(1), R.id.business_name));

        mine.findViewById(R.id.like).performClick();
        Fixtures.idle();
        assertEquals(me, Db.read("posts/p2/likes/" + me));
        assertEquals("1 likes", text(mine, R.id.like_count));
        assertEquals(main.getDrawable(R.drawable.ic_favorite_black_24px).getConstantState(),
                mine.findViewById(R.id.like).getBackground().getConstantState());
        mine.findViewById(R.id.like).performClick();
        Fixtures.idle();
        assertNull(Db.read("posts/p2/likes"));
        assertEquals("0 likes", text(mine, R.id.like_count));

        row(1).findViewById(R.id.post_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        mine.findViewById(R.id.comment).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p2", ((Post) detail.getParcelableExtra(PostDetailActivity.POST_EXTRA)).getPostId());

        main.findViewById(R.id.add_new_post).performClick();
        assertEquals(CreatePostActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOffersEditAndDeleteOnOwnPostsAndMessageAndBusinessOnOthers() {
        assertEquals(Arrays.asList("Delete", "Edit"), openMenu(0));
        pick("Edit");
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("p2", edit.getStringExtra(CreatePostActivity.POST_ID));

        openMenu(0);
        pick("Delete");
        assertTrue(Db.read("posts/p2") != null); // asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout();
        assertNull(Db.read("posts/p2"));
        assertEquals(1, list.getAdapter().getItemCount());

        assertEquals(Arrays.asList("Send message", "View business"), openMenu(0));
        pick("Send message");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("budi", chat.getStringExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID));

        openMenu(0);
        pick("View business");
        Fixtures.idle();
        Intent business = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessDetailActivity.class.getName(), business.getComponent().getClassName());
        assertEquals("Budi Coffee",
                ((Business) business.getParcelableExtra(BusinessDetailActivity.BUSINESS_TAG)).getBusinessName());
    }

    private ListView popup;

    /** Taps the row's ⋮ and returns the titles the popup lists. */
    private List<String> openMenu(int position) {
        row(position).findViewById(R.id.bt_more).performClick();
        Fixtures.idle();
        List<View> windows = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(classNamed("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        popup = findList(windows.get(windows.size() - 1));
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            titles.add(popup.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void pick(String title) {
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (popup.getAdapter().getItem(i).toString().equals(title)) {
                popup.performItemClick(null, i, i);
            }
        }
        Fixtures.idle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Class<?> classNamed(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
