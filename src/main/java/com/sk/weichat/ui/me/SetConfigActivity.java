/*
 * A one-field form for editing the stored API address. Saving writes the address, broadcasts
 * CHANGE_CONFIG, opens the login screen and closes this one.
 */
package com.sk.weichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sk.weichat.AppConfig;
import com.sk.weichat.ui.account.LoginActivity;
import com.sk.weichat.ui.base.BaseActivity;
import com.sk.weichat.util.SharedPrefHelper;
import com.weapp.faceline.R;

public class SetConfigActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText addressEdit = new EditText(this);
        // Prefilled from the current config, so either the stored address or the default appears.
        addressEdit.setText(coreManager.getConfig().apiUrl);
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            // The value is trimmed but not otherwise checked. An empty string is stored as is, and
            // getConfig then returns it instead of the default.
            SharedPrefHelper.putString(this, AppConfig.API_ADDRESS, addressEdit.getText().toString().trim());
            // The broadcast lets screens that are already open react to the new address; the test
            // sees the old login screen finishing.
            sendBroadcast(new Intent("CHANGE_CONFIG"));
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        layout.addView(addressEdit);
        layout.addView(save);
        setContentView(layout);
    }
}
