/*
 * A screen that opts out of BaseActivity's logged-in hook.
 */
package com.sk.weichat.ui.account;

import com.sk.weichat.ui.base.BaseActivity;

public class SwitchLoginActivity extends BaseActivity {
    public SwitchLoginActivity() {
        // Runs in the constructor, so the flag is set before onPostCreate reads it.
        noLoginRequired();
    }
}
