/*
 * Shows the area_codes string array as a plain list. When an entry is tapped, it returns that
 * entry's numeric prefix to the caller with result code 110 and closes.
 */
package com.sk.weichat.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sk.weichat.ui.base.BaseActivity;
import com.weapp.faceline.R;

public class SelectPrefixActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] areaCodes = getResources().getStringArray(R.array.area_codes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, areaCodes));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String item = areaCodes[position];
            // The number is whatever follows the last '+', so an entry ending in "+1" yields 1. An
            // entry with no '+' is parsed whole, because lastIndexOf gives -1 and substring(0)
            // keeps everything; any non-digit text then makes parseInt throw.
            setResult(110, new Intent().putExtra("MOBILE_PREFIX", Integer.parseInt(item.substring(item.lastIndexOf('+') + 1))));
            finish();
        });
        setContentView(list);
    }
}
