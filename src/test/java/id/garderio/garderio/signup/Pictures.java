package id.garderio.garderio.signup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.garderio.garderio.Fixtures;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the sign-up and profile tests: picking a picture as a user would, reading data back. */
final class Pictures {

    private Pictures() {
    }

    /** In the shown PickImage dialog: Gallery, then the gallery answers with a small real PNG. */
    static void pick(FragmentActivity activity) throws Exception {
        Fixtures.idle();
        ViewGroup dialog = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("PickImageDialog").getView();
        dialog.getChildAt(0).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(png()));
        Fixtures.idle();
    }

    /** A small real PNG file. */
    static Uri png() throws Exception {
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        return Uri.fromFile(png);
    }

    /** Waits (bounded) for Glide to put a picture in the view. */
    static boolean shows(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            Fixtures.idle();
        }
        return view.getDrawable() != null;
    }

    static <T> T read(String path, final Class<T> type) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Fixtures.idle();
        return type.cast(value[0]);
    }
}
