// Stand-in for the PickImage library: options for the image picker dialog.
package com.vansuita.pickimage.bundle;

import android.widget.LinearLayout;

public class PickSetup {

    private int buttonOrientation = LinearLayout.VERTICAL;

    /** LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1), for the row of buttons. */
    public PickSetup setButtonOrientation(int orientation) {
        this.buttonOrientation = orientation;
        return this;
    }

    public int getButtonOrientation() {
        return buttonOrientation;
    }
}
