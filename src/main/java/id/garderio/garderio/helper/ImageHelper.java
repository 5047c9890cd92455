/*
 * Static-only image helper; the private constructor blocks instantiation.
 */
package id.garderio.garderio.helper;

import android.graphics.Bitmap;

public class ImageHelper {
    private ImageHelper() {

    }

    public static Bitmap compress(String filePath) {
        return null;
    }
}
