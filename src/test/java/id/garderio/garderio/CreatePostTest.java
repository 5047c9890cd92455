/*
 * Checks the post editor. The post menu item should be enabled only with non-blank text, images
 * are added through the gallery's add tile, and saving writes under posts. open builds the
 * activity and keeps it and its gallery list for the helpers, so it must run before postEnabled,
 * images or addImage. A new post gets a generated key; an edit opened with the POST_ID extra must
 * write back to the same key.
 */
package id.garderio.garderio;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.adapter.ImageGalleryAdapter;
import id.garderio.garderio.models.ImageGallery;
import id.garderio.garderio.models.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a post with images, and editing one. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostTest {

    private String me;
    private CreatePostActivity activity;
    private RecyclerView gallery;

    @Before
    public void setUp() {
        Fixtures.reset();
        // Granted before any activity starts, since adding an image is part of these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
    }

    private EditText open(Intent intent) {
        activity = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        Fixtures.idle();
        gallery = activity.findViewById(R.id.image_gallery_recycler_view);
        return activity.findViewById(R.id.edittext_post);
    }

    private boolean postEnabled() {
        // Reads the enabled state of the post item from the shadow's options menu.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_post).isEnabled();
    }

    private List<ImageGallery> images() {
        // As the assertions use it, the data holds the add tile at index 0, then the images with
        // the newest first.
        return ((ImageGalleryAdapter) gallery.getAdapter()).getData();
    }

    /** Taps the add tile, then Gallery, and answers with a new image of the given colour. */
    private void addImage(int color) throws IOException {
        // Row 0 of the gallery holds the add button that starts the pick.
        Fixtures.row(gallery, 0).findViewById(R.id.button_add).performClick();
        Fixtures.pick(activity, color);
    }

    @Test
    public void writesAPostWithTheImagesLeftInTheGallery() throws IOException {
        EditText text = open(new Intent());
        assertFalse(postEnabled());
        text.setText("   ");
        assertFalse(postEnabled());
        text.setText("New bread every morning");
        assertTrue(postEnabled());

        addImage(0xffff0000);
        addImage(0xff0000ff);
        // After two adds the rows are the tile, the second image and the first; removing row 2
        // drops the first, leaving the tile and kept.
        String kept = images().get(1).getImageUrl(); // the newer one
        Fixtures.row(gallery, 2).findViewById(R.id.button_remove).performClick();
        Fixtures.idle();
        assertEquals(2, images().size());
        assertEquals(kept, images().get(1).getImageUrl());

        shadowOf(activity).clickMenuItem(R.id.action_post);
        Fixtures.idle();
        assertTrue(activity.isFinishing());
        DataSnapshot posts = Fixtures.snapshot("posts");
        assertEquals(1, posts.getChildrenCount());
        DataSnapshot stored = posts.getChildren().iterator().next();
        Post post = stored.getValue(Post.class);
        assertEquals("New bread every morning", post.getDescription());
        // Only the remaining image is stored; the add tile never becomes a post image.
        assertEquals(Arrays.asList(kept), post.getImages());
        assertEquals(me, post.getMemberId());
        // On a new post updatedAt is written equal to createdAt.
        assertEquals(post.getCreatedAt(), stored.child("updatedAt").getValue());
    }

    /**
     * Editing p1 must keep its key, its createdAt of 1000 and both images in order, replace the
     * text, and move updatedAt past 1000.
     */
    @Test
    public void editingKeepsTheKeyAndCreationTime() {
        Post old = FeedTest.post(me, "Open on Sunday", "file:///bread.png");
        old.setPostId("p1");
        old.setCreatedAt(1000L);
        old.setImages(Arrays.asList("file:///bread.png", "file:///rolls.png"));
        Fixtures.write("posts/p1", old);
        EditText text = open(new Intent().putExtra(CreatePostActivity.POST_ID, "p1"));
        assertEquals("Open on Sunday", text.getText().toString());
        // Index 1 is the post's first image, right after the add tile.
        assertEquals("file:///bread.png", images().get(1).getImageUrl());

        text.setText("Open on Sunday and Monday");
        shadowOf(activity).clickMenuItem(R.id.action_post);
        Fixtures.idle();
        DataSnapshot posts = Fixtures.snapshot("posts");
        assertEquals(1, posts.getChildrenCount());
        Post post = posts.child("p1").getValue(Post.class);
        assertEquals("Open on Sunday and Monday", post.getDescription());
        assertEquals(Long.valueOf(1000L), post.getCreatedAt());
        assertEquals(Arrays.asList("file:///bread.png", "file:///rolls.png"), post.getImages());
        assertTrue((Long) posts.child("p1/updatedAt").getValue() > 1000L);
    }
}
