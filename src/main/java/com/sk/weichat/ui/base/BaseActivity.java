/*
 * Common base for the app's screens. It fetches the shared CoreManager on creation, and after
 * creation it calls onReadyToCall, but only when the subclass has not opted out and a user is
 * logged in. A subclass opts out by calling noLoginRequired before onPostCreate runs.
 */
package com.sk.weichat.ui.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sk.weichat.MyApplication;

public abstract class BaseActivity extends AppCompatActivity {
    protected final String TAG = getClass().getSimpleName();
    protected String logTag = TAG;
    protected Context mContext = this;
    protected CoreManager coreManager;
    private boolean loginRequired = true;
    private boolean swipeBackEnabled = true;

    protected void noLoginRequired() {
        loginRequired = false;
    }

    protected void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code reached during the superclass's creation, and every
        // subclass after it, already sees coreManager.
        coreManager = MyApplication.getInstance().getCoreManager();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after creation has finished, so a subclass's views exist before the hook fires.
        if (loginRequired && coreManager.isLogin()) {
            onReadyToCall();
        }
    }

    /**
     * Empty by default; subclasses override it for work that needs a logged-in user.
     */
    public void onReadyToCall() {
    }
}
