/*
 * A platform alert dialog with a title, a message, and cancel and OK buttons that forward to a
 * listener.
 */
package com.sk.weichat.view;

import android.app.AlertDialog;
import android.content.Context;

import com.weapp.faceline.R;

public class SelectionFrame extends AlertDialog {
    public SelectionFrame(Context context) {
        super(context);
    }

    public void setContent(String title, String content, OnSelectionListener listener) {
        setTitle(title);
        setMessage(content);
        // Call this before show, so the buttons exist when the dialog is built. Either button also
        // dismisses the dialog, and a null listener fails only when a button is clicked.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (dialog, which) -> listener.onCancel());
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (dialog, which) -> listener.onConfirm());
    }

    public interface OnSelectionListener {
        void onCancel();

        void onConfirm();
    }
}
