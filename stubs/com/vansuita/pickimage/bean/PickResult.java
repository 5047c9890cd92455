// Stand-in for the PickImage library: a picked image, copied to a local file.
package com.vansuita.pickimage.bean;

public class PickResult {

    private final String path;

    public PickResult(String path) {
        this.path = path;
    }

    /** The absolute path of the local copy in the cache folder. */
    public String getPath() {
        return path;
    }
}
