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

import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.fragments.CommentPostFragment;
import id.garderio.garderio.models.CommentPost;
import id.garderio.garderio.models.Post;

import static id.garderio.garderio.Fixtures.text;
import static org.junit.Assert.assertEquals;

/** Jobs 8 and 9: the post detail screen and the comments dialog. */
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
        post = FeedTest.post("budi", "Fresh beans today", null);
        post.setPostId("p1");
        Fixtures.write("posts/p1", post);
        CommentPost c = new CommentPost();
        c.setCommentId("c1");
        c.setPostId("p1");
        c.setMemberId("budi");
        c.setContent("First!");
        c.setCreatedAt(System.currentTimeMillis());
        Fixtures.write("posts/p1/comments/c1", c);
    }

    private View openDetail() {
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra(PostDetailActivity.POST_EXTRA, post)).setup().get();
        Fixtures.idle();
        return activity.getWindow().getDecorView();
    }

    private static void send(View root, String text) {
        ((EditText) root.findViewById(R.id.chat_message_view)).setText(text);
        root.findViewById(R.id.chat_send_btn).performClick();
        Fixtures.idle();
    }

    /** The rows' author and text, e.g. "Budi Member: First!|Ana Member: Me too". */
    private static String rows(View root) {
        RecyclerView list = root.findViewById(R.id.list_comment);
        StringBuilder out = new StringBuilder();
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
        Fixtures.write("posts/p1/comments/c1", null);
        assertEquals("Ana Member: Me too", rows(root));
    }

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
