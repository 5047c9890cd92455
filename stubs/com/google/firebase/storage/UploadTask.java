// Stand-in for Firebase Cloud Storage: an upload whose result is the stored file's Uri.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/** A Task that hands every call to a TaskCompletionSource's task, so listeners run on the main thread. */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** The stored file's file:// Uri. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();

    UploadTask() {
    }

    void complete(Exception error, Uri downloadUrl) {
        if (error != null) {
            source.setException(error);
        } else {
            source.setResult(new TaskSnapshot(downloadUrl));
        }
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    /**
     * Nothing in this stub ever cancels the task, so this is always false here, whereas Firebase's
     * UploadTask can be cancelled through its cancel() method.
     */
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @NonNull @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @NonNull @Override
    public UploadTask addOnSuccessListener(@NonNull Executor e, @NonNull OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @NonNull @Override
    public UploadTask addOnSuccessListener(@NonNull Activity a, @NonNull OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @NonNull @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @NonNull @Override
    public UploadTask addOnFailureListener(@NonNull Executor e, @NonNull OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @NonNull @Override
    public UploadTask addOnFailureListener(@NonNull Activity a, @NonNull OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @NonNull @Override
    public UploadTask addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(l); return this; }
    @NonNull @Override
    public UploadTask addOnCompleteListener(@NonNull Executor e, @NonNull OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(e, l); return this; }
    @NonNull @Override
    public UploadTask addOnCanceledListener(@NonNull OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @NonNull @Override
    public UploadTask addOnCanceledListener(@NonNull Executor e, @NonNull OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
}
