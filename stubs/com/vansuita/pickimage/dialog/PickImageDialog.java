// Stand-in for the PickImage library: a dialog that picks one image from the gallery.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickImageDialog extends DialogFragment {

    private static final String TAG = "PickImageDialog";
    private static final String ARG_ORIENTATION = "buttonOrientation";
    private static final int REQUEST_GALLERY = 0x5ea;

    private IPickResult onPickResult;
    private IPickCancel onPickCancel;

    public static PickImageDialog build(PickSetup setup) {
        Bundle args = new Bundle();
        args.putInt(ARG_ORIENTATION, setup.getButtonOrientation());
        PickImageDialog dialog = new PickImageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public PickImageDialog setOnPickResult(IPickResult listener) {
        this.onPickResult = listener;
        return this;
    }

    public PickImageDialog setOnPickCancel(IPickCancel listener) {
        this.onPickCancel = listener;
        return this;
    }

    public PickImageDialog show(FragmentManager manager) {
        show(manager, TAG);
        return this;
    }

    public PickImageDialog show(FragmentActivity activity) {
        return show(activity.getSupportFragmentManager());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(getArguments() == null ? LinearLayout.VERTICAL : getArguments().getInt(ARG_ORIENTATION));
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        // This stub offers only a gallery button besides Cancel, while the library's dialog also
        // offers a camera source.
        addButton(row, "Gallery", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
            }
        });
        addButton(row, "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPickCancel != null) {
                    onPickCancel.onCancelClick();
                }
                dismissAllowingStateLoss();
            }
        });
        return row;
    }

    private static void addButton(LinearLayout row, String text, View.OnClickListener click) {
        Button button = new Button(row.getContext());
        button.setText(text);
        button.setOnClickListener(click);
        boolean horizontal = row.getOrientation() == LinearLayout.HORIZONTAL;
        row.addView(button, new LinearLayout.LayoutParams(horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, horizontal ? 1 : 0));
    }

    /** A picked image is copied to the cache folder and handed on; a cancelled gallery leaves the dialog open. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return;
        }
        try {
            File copy = copyToCache(uri);
            if (onPickResult != null) {
                onPickResult.onPickResult(new PickResult(copy.getAbsolutePath()));
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read the picked image " + uri, e);
        }
        dismissAllowingStateLoss();
    }

    private File copyToCache(Uri uri) throws IOException {
        File copy = File.createTempFile("pick_", ".jpg", requireContext().getCacheDir());
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new IOException("No content at " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            copy.delete();
            throw e;
        }
        return copy;
    }
}
