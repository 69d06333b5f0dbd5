/*
 * Links a toggle button to a password field: checking it shows the text, and unchecking masks it
 * again.
 */
package com.sk.weichat.helper;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ToggleButton;

public class PasswordToggleHelper {
    public static void bind(EditText passwordEdit, ToggleButton eye) {
        eye.setOnCheckedChangeListener((button, checked) -> {
            passwordEdit.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Swapping the transformation method can reset the cursor to the start, so the cursor
            // is put back at the end of the text.
            passwordEdit.setSelection(passwordEdit.getText().length());
        });
    }
}
