/*
 * Checks the Messages section of the main screen. It expects one row per conversation under
 * chats/<me>, showing the partner's name, last message, time and unread count. setUp writes the
 * user's copies of two conversations with put, plus one message in u2's own copy, so a delete can
 * be told apart from the partner's side. layout is called again after each change so the list has
 * current child views to read.
 */
package id.garderio.garderio;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.models.Messages;

import static id.garderio.garderio.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Messages section lists conversations; a row opens the chat, a long press deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private String me;

    @Before
    public void setUp() {
        Fixtures.reset();
        me = Fixtures.signIn("me@example.com", "secret1").getUid();
        Fixtures.member(me, "Ani", "Ani Bakery", "Food", "Bandung", true, true);
        Fixtures.member("u2", "Budi", "Kopi Shop", "Drinks", "Jakarta", true, true);
        Fixtures.member("u3", "Sari", "Batik Sari", "Fashion", "Solo", true, true);
        // The u2 conversation ends with two unread messages from u2; the u3 one holds a single
        // read message.
        put("u2", "Hello", me, true);
        put("u2", "Hi Ani", "u2", false);
        put("u2", "Still open?", "u2", false);
        put("u3", "Thanks", "u3", true);
        // Only the partner's side, chats/u2/<me>, which the delete must leave in place.
        Fixtures.write("chats/u2/" + me + "/k1/message", "Hello");
    }

    @Test
    public void listsOpensAndDeletesConversations() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_messages);
        Fixtures.idle();
        RecyclerView list = layout(main);
        // u2's row comes first and counts "2" for its two unread messages; u3's count is hidden
        // because its one message is read.
        assertEquals(2, list.getChildCount());
        View budi = list.getChildAt(0);
        assertEquals("Budi Member", text(budi, R.id.user_single_name));
        assertEquals("Still open?", text(budi, R.id.user_last_chat));
        // put sets no timestamp, yet the row is expected to read "just now".
        assertEquals("just now", text(budi, R.id.user_last_time));
        assertEquals("2", text(budi, R.id.msg_count));
        assertEquals(View.VISIBLE, budi.findViewById(R.id.msg_count).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.msg_count).getVisibility()); // all read

        budi.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u2", chat.getStringExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID));

        // A long press asks first; confirming must remove chats/<me>/u2 and its row while u2's
        // copy stays.
        budi.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(1, layout(main).getChildCount());
        assertEquals("Sari Member", text(list.getChildAt(0), R.id.user_single_name));
        assertFalse(Fixtures.snapshot("chats/" + me + "/u2").exists());
        assertTrue(Fixtures.snapshot("chats/u2/" + me).exists()); // the partner keeps their copy
    }

    /**
     * before is taken while the feed is shown; rebinding message rows must add none, and going
     * back to the feed must restore that count.
     */
    @Test
    public void rowsAddNoListenersWhenBoundAgainAndLetGoWhenTheSectionIsLeft() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = Fixtures.listeners();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.nav_messages);
        Fixtures.idle();
        RecyclerView list = layout(main);
        int shown = Fixtures.listeners();
        list.getAdapter().notifyDataSetChanged();
        layout(main);
        assertEquals(shown, Fixtures.listeners());
        navigation.setSelectedItemId(R.id.nav_feed);
        assertEquals(before, Fixtures.listeners());
    }

    private void put(String other, String text, String author, boolean read) {
        Messages m = new Messages();
        m.setMessage(text);
        m.setMemberId(author);
        m.setRead(read);
        // Stores the map from toMap rather than the object, and only under chats/<me>/<other>.
        FirebaseDatabase.getInstance().getReference("chats").child(me).child(other).push().setValue(m.toMap());
        Fixtures.idle();
    }

    private static RecyclerView layout(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Zero measure specs are UNSPECIFIED in both directions; the layout at 1080 by 1920 then
        // gives the list room to create the child views getChildCount counts.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
