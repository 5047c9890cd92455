/*
 * Drives the chat screen with member u2 under Robolectric and checks three things: what the list
 * shows, what lands in the database, and how many listeners stay registered. Each test seeds
 * members in setUp and writes messages under chats/<owner>/<other> with put. It then opens
 * ChatActivity through open and reads results back through row, text, side and messages. open must
 * run before pullDown, and the controller it stores is what lets the first test destroy the screen
 * and compare the listener count with the one taken before opening.
 */
package id.garderio.garderio;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.models.Messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat with one member: the last 30, sending text and images, read marks, older pages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Uid from the sign-in in setUp; every chat path in these tests is built from it.
     */
    private String me;

    @Before
    public void setUp() {
        Fixtures.reset();
        me = Fixtures.signIn("me@example.com", "secret1").getUid();
        Fixtures.member(me, "Ani", "Ani Bakery", "Food", "Bandung", true, true);
        Fixtures.member("u2", "Budi", "Kopi Shop", "Drinks", "Jakarta", true, true);
    }

    /**
     * Seeds m0 to m34: even ones are the user's and stored read, odd ones come from u2 and are
     * stored unread. Thirty shown rows means m5 to m34, so the first pull must bring in m0 to m4
     * for 35 plus the sent Halo, 36 rows.
     */
    @Test
    public void showsLastThirtySendsAndPullsOlder() throws Exception {
        for (int i = 0; i < 35; i++) {
            put(me, "u2", "m" + i, i % 2 == 0 ? me : "u2", i % 2 == 0);
        }
        int before = Fixtures.listeners();
        ChatActivity chat = open();
        assertEquals("Budi Member", chat.getSupportActionBar().getTitle().toString());
        RecyclerView list = chat.findViewById(R.id.messages_list);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("m5", text(row(list, 0)));
        assertEquals(Gravity.LEFT, side(row(list, 0)));  // m5, from the partner
        assertEquals(Gravity.RIGHT, side(row(list, 1))); // m6, the user's
        assertEquals(2, unread(me, "u2"));              // m1 and m3, not yet shown

        EditText field = chat.findViewById(R.id.chat_message_view);
        field.setText("Halo");
        chat.findViewById(R.id.chat_send_btn).performClick();
        Fixtures.idle();
        assertEquals("", field.getText().toString());
        assertEquals("Halo", text(row(list, list.getAdapter().getItemCount() - 1)));
        // The partner's copy is stored unread under chats/u2/<me>, while the sender's own copy
        // sits at index 35, right after m0 to m34, and is stored read.
        Messages theirs = messages("u2", me).get(0);
        assertEquals("Halo", theirs.getMessage());
        assertFalse(theirs.isRead());
        Messages mine = messages(me, "u2").get(35);
        assertEquals("Halo", mine.getMessage());
        assertTrue(mine.isRead());

        pullDown(chat, list);
        assertEquals(36, list.getAdapter().getItemCount());
        assertEquals("m0", text(row(list, 0)));
        assertEquals(0, unread(me, "u2"));

        pullDown(chat, list); // nothing older is left
        assertEquals(36, list.getAdapter().getItemCount());
        field.setText("Lagi");
        chat.findViewById(R.id.chat_send_btn).performClick();
        Fixtures.idle();
        pullDown(chat, list); // still nothing older: the new message moved no paging key
        assertEquals(37, list.getAdapter().getItemCount());
        assertEquals("m0", text(row(list, 0)));
        // Destroying the screen must release the listeners the pulls added, bringing the count
        // back to the value taken before open.
        controller.destroy();
        assertEquals(before, Fixtures.listeners()); // the pulls' listeners go with the screen
    }

    /**
     * The screen is open before u2's message is written, so the row must appear live and the
     * message be marked read at once; a field of only spaces and a newline must write nothing to
     * either side.
     */
    @Test
    public void incomingIsMarkedReadAndBlankIsNotSent() {
        ChatActivity chat = open();
        put(me, "u2", "Hi", "u2", false);
        assertEquals("Hi", text(row((RecyclerView) chat.findViewById(R.id.messages_list), 0)));
        assertEquals(0, unread(me, "u2"));

        ((EditText) chat.findViewById(R.id.chat_message_view)).setText("  \n ");
        chat.findViewById(R.id.chat_send_btn).performClick();
        Fixtures.idle();
        // The single entry is the incoming Hi; the blank send added nothing here or in u2's copy.
        assertEquals(1, messages(me, "u2").size());
        assertEquals(0, messages("u2", me).size());
    }

    /**
     * Storage permission is granted before opening; the image button is tapped and the pick is
     * answered. Both copies must be image messages holding the same URI, pointing to a non-empty
     * local file, and the shown row must make its image layout visible.
     */
    @Test
    public void pickedImageIsUploadedAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open();
        chat.findViewById(R.id.image_send_btn).performClick();
        Fixtures.pick(chat, 0);

        Messages mine = messages(me, "u2").get(0);
        Messages theirs = messages("u2", me).get(0);
        assertTrue(mine.isImage() && theirs.isImage());
        assertEquals(mine.getMessage(), theirs.getMessage());
        assertTrue(new File(Uri.parse(mine.getMessage()).getPath()).length() > 0);
        View shown = row((RecyclerView) chat.findViewById(R.id.messages_list), 0);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.message_image_layout).getVisibility());
    }

    /**
     * Writes the message only under chats/<owner>/<other>, so no partner copy is seeded; the
     * timestamp is the current time.
     */
    private void put(String owner, String other, String text, String author, boolean read) {
        Messages m = new Messages();
        m.setMessage(text);
        m.setMemberId(author);
        m.setRead(read);
        m.setTimestamp(System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("chats").child(owner).child(other).push().setValue(m);
        Fixtures.idle();
    }

    /**
     * Kept from open so a test can destroy the same screen it checked.
     */
    private ActivityController<ChatActivity> controller;

    private ChatActivity open() {
        // The recipient id u2 is the only extra the screen receives.
        Intent intent = new Intent().putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, "u2"); // as the detail screen sends it
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        Fixtures.idle();
        return controller.get();
    }

    /** Scrolls to the top and drags the list down, as a finger would. */
    private static void pullDown(ChatActivity chat, RecyclerView list) throws Exception {
        // SwipeRefreshLayout starts a pull only when its list cannot scroll further up, so the
        // list is moved to its top first.
        list.scrollToPosition(0);
        SwipeRefreshLayout swipe = chat.findViewById(R.id.message_swipe_layout);
        // Measuring and laying out at 1080 by 1600 gives the layout real bounds for the dispatched
        // touches.
        swipe.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        swipe.layout(0, 0, 1080, 1600);
        long t = SystemClock.uptimeMillis();
        // One down at y=10, twenty moves from y=50 to y=1000 in steps of 50, then an up at y=1000:
        // a drag long enough that isRefreshing is true afterwards.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 500, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation without the view's end call that starts the refresh.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever of the first two children is not the list; once older messages
        // have loaded the screen must have switched refreshing off.
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0)); // the spinner
        Fixtures.idle();
        assertFalse(swipe.isRefreshing());
    }

    private static View row(RecyclerView list, int position) {
        // Creates and binds a fresh holder for the position, so any row can be read without being
        // laid out; view type 0 is used for every row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.message_text_layout)).getText().toString();
    }

    private static int side(View row) {
        // Resolves relative gravity for a left-to-right layout and keeps only the horizontal bits,
        // so a row whose gravity also carries vertical bits still compares equal to Gravity.LEFT
        // or RIGHT.
        int gravity = Gravity.getAbsoluteGravity(((RelativeLayout) row).getGravity(), View.LAYOUT_DIRECTION_LTR);
        return gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private static int unread(String owner, String other) {
        int n = 0;
        for (Messages m : messages(owner, other)) n += m.isRead() ? 0 : 1;
        return n;
    }

    private static List<Messages> messages(String owner, String other) {
        List<Messages> out = new ArrayList<>();
        // Children come back in key order, which for push keys is the order they were written, so
        // indexes match the seeding loop.
        for (DataSnapshot c : Fixtures.snapshot("chats/" + owner + "/" + other).getChildren()) {
            out.add(c.getValue(Messages.class));
        }
        return out;
    }
}
