/*
 * A one-button alert dialog that back presses and outside taps cannot dismiss; its OK button calls
 * a listener.
 */
package com.sk.weichat.view;

import android.app.AlertDialog;
import android.content.Context;

import com.weapp.faceline.R;

public class TipDialog extends AlertDialog {
    public TipDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    /**
     * Overloads setMessage. It sets the text through the one-argument form, then wires OK to
     * listener.confirm, so call it before show.
     */
    public void setMessage(String message, ConfirmOnClickListener listener) {
        setMessage(message);
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (dialog, which) -> listener.confirm());
    }

    public interface ConfirmOnClickListener {
        void confirm();
    }
}
