// Stand-in for the PickImage library: told when the picker's Cancel button is pressed.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {
    void onCancelClick();
}
