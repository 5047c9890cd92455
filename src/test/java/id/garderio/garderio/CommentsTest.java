/*
 * Checks the post detail screen and the comments dialog against one post, p1 by budi, which
 * already holds one comment, c1. openDetail passes the post as a parcel and returns the window's
 * root, so lookups reach every view. send types into the input and taps send, and rows reads each
 * bound comment row back as "author: text". The detail field keeps the controller so a test can
 * destroy the screen and compare Fixtures.listeners with the count taken before it opened.
 */
package id.garderio.garderio;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.fragments.CommentPostFragment;
import id.garderio.garderio.models.CommentPost;
import id.garderio.garderio.models.Post;

import static id.garderio.garderio.Fixtures.text;
import static org.junit.Assert.assertEquals;

/** The post detail screen and the comments dialog. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private String me;
    private Post post;

    @Before
    public void setUp() {
        Fixtures.reset();
        me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
        Fixtures.member("budi", "Budi", "Budi Coffee", "Food", "Jakarta", true, true);
        // FeedTest.post stamps createdAt five minutes back, which is why the header must read "5
        // minutes ago".
        post = FeedTest.post("budi", "Fresh beans today", null);
        post.setPostId("p1");
        Fixtures.write("posts/p1", post);
        comment("p1", "c1", "budi", "First!");
    }

    /**
     * Stores a comment under posts/<postId>/comments/<id>, the path both screens read and the
     * assertions count.
     */
    private static void comment(String postId, String id, String memberId, String text) {
        CommentPost c = new CommentPost();
        c.setCommentId(id);
        c.setPostId(postId);
        c.setMemberId(memberId);
        c.setContent(text);
        c.setCreatedAt(System.currentTimeMillis());
        Fixtures.write("posts/" + postId + "/comments/" + id, c);
    }

    private ActivityController<PostDetailActivity> detail;

    private View openDetail() {
        detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra(PostDetailActivity.POST_EXTRA, post)).setup();
        Fixtures.idle();
        // The decor view spans the whole window, so the helpers can find any view by id, header
        // and list alike.
        return detail.get().getWindow().getDecorView();
    }

    /**
     * The comment input and send button use the chat screen's view ids, chat_message_view and
     * chat_send_btn.
     */
    private static void send(View root, String text) {
        ((EditText) root.findViewById(R.id.chat_message_view)).setText(text);
        root.findViewById(R.id.chat_send_btn).performClick();
        Fixtures.idle();
    }

    /** The rows' author and text, e.g. "Budi Member: First!|Ana Member: Me too". */
    private static String rows(View root) {
        RecyclerView list = root.findViewById(R.id.list_comment);
        StringBuilder out = new StringBuilder();
        // Each row is bound fresh through Fixtures.row and joined with a bar; an author without a
        // member record yields an empty name, as in ": Not me".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Fixtures.row(list, i);
            out.append(i == 0 ? "" : "|").append(text(row, R.id.member_name)).append(": ")
                    .append(text(row, R.id.post_description));
        }
        return out.toString();
    }

    @Test
    public void detailShowsThePostLikesAndLiveCommentsAndAddsOne() {
        View root = openDetail();
        assertEquals("Budi Member", text(root, R.id.member_name));
        assertEquals("Budi Coffee", text(root, R.id.business_name));
        assertEquals("5 minutes ago", text(root, R.id.post_time));
        assertEquals("Fresh beans today", text(root, R.id.post_description));
        root.findViewById(R.id.like).performClick();
        Fixtures.idle();
        assertEquals("1 likes", text(root, R.id.like_count));
        // A like stores the liker's own uid as the value under posts/p1/likes/<uid>.
        assertEquals(me, Fixtures.read("posts/p1/likes/" + me));

        send(root, "Me too");
        assertEquals("", text(root, R.id.chat_message_view));
        assertEquals("Budi Member: First!|Ana Member: Me too", rows(root));
        assertEquals(2, Fixtures.snapshot("posts/p1/comments").getChildrenCount());
    }

    @Test
    public void blankCommentIsNotSentAndARemovedOneLeavesTheList() {
        View root = openDetail();
        send(root, "   ");
        assertEquals(1, Fixtures.snapshot("posts/p1/comments").getChildrenCount());

        send(root, "Me too");
        // Writing null removes c1, and the open list must drop it without reopening.
        Fixtures.write("posts/p1/comments/c1", null);
        assertEquals("Ana Member: Me too", rows(root));
    }

    /**
     * Rebinding rows must not add listeners, and closing the screen must bring the count back to
     * its value before opening. A member change after closing must not reach the closed screen. A
     * post by ghost, who has no member record, must still show its text and its comment with an
     * empty author.
     */
    @Test
    public void detailLetsGoOfItsListenersWhenClosedAndBearsAuthorsWithoutARecord() {
        int before = Fixtures.listeners();
        View root = openDetail();
        send(root, "Me too");
        rows(root);
        int shown = Fixtures.listeners();
        ((RecyclerView) root.findViewById(R.id.list_comment)).getAdapter().notifyDataSetChanged();
        rows(root);
        assertEquals(shown, Fixtures.listeners()); // binding again adds none
        detail.destroy();
        Fixtures.member("budi", "Bud", "Budi Coffee", "Food", "Jakarta", true, true); // loads nothing into the closed screen
        assertEquals(before, Fixtures.listeners());

        post = FeedTest.post("ghost", "Who wrote this?", null);
        post.setPostId("p9");
        Fixtures.write("posts/p9", post);
        comment("p9", "c9", "ghost", "Not me");
        root = openDetail();
        assertEquals("Who wrote this?", text(root, R.id.post_description));
        assertEquals(": Not me", rows(root));
    }

    /**
     * before is taken after MainActivity is set up, so it excludes the dialog. After the activity
     * is recreated, the fragment found by its tag must still list p1's comments, so the id given
     * by setPostId has to survive recreation; dismissing must release the dialog's listeners.
     */
    @Test
    public void commentsDialogKeepsItsPostWhenRecreatedAndLetsGoWhenDismissed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int before = Fixtures.listeners();
        CommentPostFragment dialog = new CommentPostFragment();
        dialog.setPostId("p1");
        dialog.show(main.get().getSupportFragmentManager(), "comments");
        main.recreate();
        Fixtures.idle();
        dialog = (CommentPostFragment) main.get().getSupportFragmentManager().findFragmentByTag("comments");
        assertEquals("Budi Member: First!", rows(dialog.getView()));
        dialog.dismiss();
        assertEquals(before, Fixtures.listeners());
    }

    /**
     * The dialog must show the existing comment, and a sent one must appear as a row and add a
     * second child under posts/p1/comments.
     */
    @Test
    public void commentsDialogListsAndAddsThePostsComments() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommentPostFragment dialog = new CommentPostFragment();
        dialog.setPostId("p1");
        dialog.show(main.getSupportFragmentManager(), "comments");
        Fixtures.idle();
        View root = dialog.getView();
        assertEquals("Budi Member: First!", rows(root));

        send(root, "Me too");
        assertEquals("Budi Member: First!|Ana Member: Me too", rows(root));
        assertEquals(2, Fixtures.snapshot("posts/p1/comments").getChildrenCount());
    }
}
