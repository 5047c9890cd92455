// Stand-in for Firebase Cloud Storage: a path whose uploads become files under files/storage.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The path is joined with "/"; empty segments are dropped, so "a//b/" becomes "a/b". */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(joined.toString());
    }

    /** Writes the bytes to files/storage/PATH; the task completes later on the main thread. */
    public UploadTask putBytes(byte[] bytes) {
        final UploadTask task = new UploadTask();
        Exception error = null;
        File file = null;
        try {
            if (path.isEmpty()) {
                throw new IOException("Cannot upload to the root reference");
            }
            // The bytes go to a local file under the app's files folder instead of Cloud Storage,
            // so the task's URI is a file URI on this device.
            file = new File(new File(appContext().getFilesDir(), "storage"), path);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (Exception e) {
            error = e;
        }
        final Exception failure = error;
        final Uri uri = file == null ? null : Uri.fromFile(file);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(failure, uri);
            }
        });
        return task;
    }

    private static Context appContext() throws Exception {
        Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (app == null) {
            throw new IllegalStateException("No application is running");
        }
        return (Context) app;
    }
}
