/*
 * Process-wide singleton that creates the shared CoreManager, Locator and SQLite helper at startup
 * and exposes them through getInstance, which returns null until onCreate has run. If CoreManager
 * already reports a logged-in user, onCreate logs in to XMPP immediately with the stored config,
 * user id and token.
 */
package com.sk.weichat;

import android.app.Application;

import com.sk.weichat.db.SQLiteHelper;
import com.sk.weichat.ui.base.CoreManager;
import com.sk.weichat.util.SharedPrefHelper;
import com.sk.weichat.xmpp.XmppManager;

public class MyApplication extends Application {
    public static boolean clusterEnabled = false;
    private static MyApplication instance;
    public int serverMode = 0;
    private CoreManager coreManager;
    private Locator locator;
    private SQLiteHelper database;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        coreManager = new CoreManager(this);
        locator = new Locator(this);
        database = new SQLiteHelper(this);
        if (coreManager.isLogin()) {
            onUserLoggedIn();
        }
    }

    public CoreManager getCoreManager() {
        return coreManager;
    }

    public Locator getLocator() {
        return locator;
    }

    public SQLiteHelper getDatabase() {
        return database;
    }

    public void initPayPassword(String userId, int payPassword) {
        // Stores whether the user has a pay password as a per-user boolean. Only the value 1
        // counts as set, so 0, 2 or any other value stores false.
        SharedPrefHelper.putBoolean(this, "pay_password_" + userId, payPassword == 1);
    }

    public void onUserLoggedIn() {
        XmppManager.getInstance().login(coreManager.getConfig(), coreManager.getSelf().getUserId(), coreManager.getToken());
    }
}
