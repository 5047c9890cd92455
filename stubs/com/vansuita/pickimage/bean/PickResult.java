// Stand-in for the PickImage library: a picked image, copied to a local file.
package com.vansuita.pickimage.bean;

import android.net.Uri;

public class PickResult {

    private final Uri uri;
    private final String path;

    public PickResult(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    /** The Uri the gallery returned. */
    public Uri getUri() {
        return uri;
    }

    /** The absolute path of the local copy in the cache folder. */
    public String getPath() {
        return path;
    }
}
