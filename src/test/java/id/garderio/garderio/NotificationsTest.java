/*
 * These tests drive OneSignal's own entry points with a push shaped as OneSignal receives it. A
 * tap goes through `handleNotificationOpen`, which should make the application start a screen
 * chosen by the push's type. Receiving hands the payload to MyNotificationExtenderService, whose
 * shown notifications are read from the shadow NotificationManager. `setUp` leaves the app out of
 * focus and makes the service's queue run on the test thread, so each step finishes before the
 * next assertion.
 */
package id.garderio.garderio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.onesignal.OneSignal;

import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.LoginActivity;
import id.garderio.garderio.activities.PostDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes go through OneSignal's own handling (its tap handling, which calls the
 * handler MyApplication registered, and the extender service's own work queue).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Every tap, service and notification lookup goes through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        // OneSignal hands its activity listener to the first Application of the class loader only;
        // every test has a new one, as a new process would, so hand it this test's too.
        Field listener = Class.forName("com.onesignal.ActivityLifecycleListener").getDeclaredField("instance");
        // setAccessible lets the static field be read whatever its declared access.
        listener.setAccessible(true);
        // Unregistering first keeps the listener from being registered twice on an application
        // that already has it.
        app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) listener.get(null));
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) listener.get(null));
        // Every test starts with the app counted as out of focus.
        leaveApp();
        // The extender service's work queue runs on the test thread instead of a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The user opens the app and leaves it; OneSignal counts it out of focus 2 s after the screen pauses. */
    private static void leaveApp() {
        // Creates, resumes, pauses and stops a screen, which is the sequence that makes OneSignal
        // start its out-of-focus countdown.
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop();
        // Three seconds is past OneSignal's 2 s threshold.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Drains every looper, so work that OneSignal posted off the main thread also runs before
        // the test goes on.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** A push as OneSignal receives it: the app's data under "a" in the "custom" JSON text. */
    private static JSONObject push(String type, String memberId, boolean read) throws JSONException {
        // memberId is the sender and read marks the message as seen. postId p1 and the description
        // "Fresh bread" are what the post screen should show.
        JSONObject data = new JSONObject().put("type", type).put("memberId", memberId).put("read", read)
                .put("postId", "p1").put("description", "Fresh bread").put("createdAt", 1500000000000L);
        // "custom" holds a JSON string, not a nested object. Each call gets a fresh random "i" id.
        return new JSONObject().put("alert", "You have news").put("title", "Community")
                .put("custom", new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data).toString());
    }

    private void tap(JSONObject push) {
        // A one-element array, false, and notification id "n1". The idle afterwards lets the
        // registered handler start its screen.
        OneSignal.handleNotificationOpen(app, new JSONArray().put(push), false, "n1");
        Fixtures.idle();
    }

    /** Hands the push to the extender service as OneSignal does; returns all notifications shown so far. */
    private List<Notification> receive(JSONObject push) {
        // The service reads the payload from json_payload and a timestamp in whole seconds.
        Intent intent = new Intent("com.onesignal.NotificationExtender")
                .putExtra("json_payload", push.toString()).putExtra("timestamp", System.currentTimeMillis() / 1000);
        // Creating the service and then delivering one start command (flags 0, start id 1) runs
        // its work on the test thread.
        Robolectric.buildService(MyNotificationExtenderService.class, intent).create().startCommand(0, 1);
        Fixtures.idle();
        // The list grows across calls within a test, so the sizes checked later are totals.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tappedMessageOpensTheChatWithItsSender() throws Exception {
        Fixtures.signIn("ani@example.com", "secret1");
        tap(push("MESSAGE", "budi", false));

        // The tap has no activity of its own, so the started screen is recorded on the
        // application.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("budi", chat.getStringExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID));
        // Exactly one screen is started per tap.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappedLikeOrCommentOpensThePost() throws Exception {
        Fixtures.signIn("ani@example.com", "secret1");
        // Budi's record lets the post screen show his name; `Fixtures.member` always sets the last
        // name to "Member".
        Fixtures.member("budi", "Budi", "Budi Bakery", "Food", "Bandung", true, true);
        // Each pass takes the intent its own tap produced, so LIKE and COMMENT are checked
        // independently.
        for (String type : new String[]{"LIKE", "COMMENT"}) {
            tap(push(type, "budi", false));
            Intent intent = shadowOf(app).getNextStartedActivity();
            PostDetailActivity screen = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
            Fixtures.idle();
            assertEquals("Fresh bread", ((TextView) screen.findViewById(R.id.post_description)).getText().toString());
            assertEquals("Budi Member", ((TextView) screen.findViewById(R.id.member_name)).getText().toString());
        }
    }

    @Test
    public void tappedOtherTypeOpensNothing() throws Exception {
        Fixtures.signIn("ani@example.com", "secret1");
        tap(push("NEWS", "budi", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageFromAnotherMemberIsShownWithIconAndColour() throws Exception {
        Fixtures.signIn("ani@example.com", "secret1");
        // Signed in, from another member, and unread: the one case in which a message is shown.
        List<Notification> shown = receive(push("MESSAGE", "budi", false));
        assertEquals(1, shown.size());
        assertNotNull(shown.get(0).getLargeIcon());
        assertEquals(0xFF0000FF, shown.get(0).color);
    }

    @Test
    public void messagesSignedOutOwnOrReadAreHidden() throws Exception {
        // No user is signed in yet.
        assertTrue(receive(push("MESSAGE", "budi", false)).isEmpty());
        String me = Fixtures.signIn("ani@example.com", "secret1").getUid();
        // The sender is the signed-in member.
        assertTrue(receive(push("MESSAGE", me, false)).isEmpty());
        // The message is already marked read.
        assertTrue(receive(push("MESSAGE", "budi", true)).isEmpty());
    }

    @Test
    public void likesAndCommentsAreShownOnlyOutOfFocus() throws Exception {
        receive(push("LIKE", "budi", false));
        // Both pushes arrived out of focus, so there are two notifications in total.
        assertEquals(2, receive(push("COMMENT", "budi", false)).size());

        // Opening a screen brings the app into focus.
        Robolectric.buildActivity(LoginActivity.class).setup();
        receive(push("LIKE", "budi", false));
        // The total stays at two, so neither push received in focus added a notification, and no
        // dialog appeared in their place either.
        assertEquals(2, receive(push("COMMENT", "budi", false)).size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
