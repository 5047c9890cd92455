package id.garderio.garderio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import id.garderio.garderio.activities.CreatePostActivity;
import id.garderio.garderio.adapter.ImageGalleryAdapter;
import id.garderio.garderio.models.ImageGallery;
import id.garderio.garderio.models.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: writing a post with images, and editing one. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostTest {

    private String me;
    private CreatePostActivity activity;
    private RecyclerView gallery;

    @Before
    public void setUp() {
        Fixtures.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        gallery = activity.findViewById(R.id.image_gallery_recycler_view);
        layout();
    }

    private void layout() {
        Fixtures.idle();
        gallery.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 1080, 300);
    }

    private boolean postEnabled() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_post).isEnabled();
    }

    private List<ImageGallery> images() {
        return ((ImageGalleryAdapter) gallery.getAdapter()).getData();
    }

    /** Taps the add tile, then Gallery, and answers with a new image of the given colour. */
    private void addImage(int color) throws IOException {
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_add).performClick();
        Fixtures.idle();
        DialogFragment pick = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PickImageDialog");
        ((ViewGroup) pick.getView()).getChildAt(0).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        layout();
    }

    @Test
    public void writesAPostWithTheImagesLeftInTheGallery() throws IOException {
        open(new Intent());
        EditText text = activity.findViewById(R.id.edittext_post);
        assertFalse(postEnabled());
        text.setText("   ");
        assertFalse(postEnabled());
        text.setText("New bread every morning");
        assertTrue(postEnabled());

        addImage(0xffff0000);
        addImage(0xff0000ff);
        assertEquals(3, images().size());
        String kept = images().get(1).getImageUrl();
        assertNotEquals(kept, images().get(2).getImageUrl());
        assertEquals(View.VISIBLE, gallery.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.thumbImage).getVisibility());
        gallery.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_remove).performClick();
        layout();
        assertEquals(Arrays.asList(null, kept), Arrays.asList(images().get(0), images().get(1).getImageUrl()));
        assertEquals(2, images().size());

        shadowOf(activity).clickMenuItem(R.id.action_post);
        Fixtures.idle();
        assertTrue(activity.isFinishing());
        DataSnapshot posts = Db.snapshot("posts");
        assertEquals(1, posts.getChildrenCount());
        DataSnapshot stored = posts.getChildren().iterator().next();
        Post post = stored.getValue(Post.class);
        assertEquals("New bread every morning", post.getDescription());
        assertEquals(Arrays.asList(kept), post.getImages());
        assertEquals(me, post.getMemberId());
        assertTrue(post.getCreatedAt() > 0);
        assertEquals(post.getCreatedAt(), stored.child("updatedAt").getValue());
    }

    @Test
    public void editingKeepsTheKeyAndCreationTime() {
        Post old = FeedTest.post(me, "Open on Sunday", "file:///bread.png");
        old.setPostId("p1");
        old.setCreatedAt(1000L);
        Fixtures.write("posts/p1", old);
        open(new Intent().putExtra(CreatePostActivity.POST_ID, "p1"));
        EditText text = activity.findViewById(R.id.edittext_post);
        assertEquals("Open on Sunday", text.getText().toString());
        assertEquals("file:///bread.png", images().get(1).getImageUrl());

        text.setText("Open on Sunday and Monday");
        shadowOf(activity).clickMenuItem(R.id.action_post);
        Fixtures.idle();
        DataSnapshot posts = Db.snapshot("posts");
        assertEquals(1, posts.getChildrenCount());
        Post post = posts.child("p1").getValue(Post.class);
        assertEquals("Open on Sunday and Monday", post.getDescription());
        assertEquals(Long.valueOf(1000L), post.getCreatedAt());
        assertEquals(Arrays.asList("file:///bread.png"), post.getImages());
        assertTrue((Long) posts.child("p1/updatedAt").getValue() > 1000L);
    }
}
