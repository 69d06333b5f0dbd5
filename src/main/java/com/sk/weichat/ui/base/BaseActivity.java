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

    /**
     * 本页面不需要已登录的用户
     */
    protected void noLoginRequired() {
        loginRequired = false;
    }

    protected void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        coreManager = MyApplication.getInstance().getCoreManager();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (loginRequired && coreManager.isLogin()) {
            onReadyToCall();
        }
    }

    /**
     * 页面创建完成且有已登录的用户时调用
     */
    public void onReadyToCall() {
    }
}
