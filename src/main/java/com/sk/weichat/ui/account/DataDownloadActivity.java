/*
 * Runs between login and the main screen. start passes the server's isupdate flag. Only when it
 * equals 1 does onCreate download the friend list and save it under the current user before
 * continuing; otherwise it goes straight on. Every path ends in enterMain, which posts the login
 * event, opens MainActivity and finishes this screen.
 */
package com.sk.weichat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sk.weichat.bean.Friend;
import com.sk.weichat.db.dao.FriendDao;
import com.sk.weichat.helper.LoginResultHelper;
import com.sk.weichat.ui.MainActivity;
import com.sk.weichat.ui.base.BaseActivity;
import com.sk.weichat.util.ToastHelper;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import okhttp3.Call;

public class DataDownloadActivity extends BaseActivity {
    public static void start(Context ctx, int isupdate) {
        Intent intent = new Intent(ctx, DataDownloadActivity.class);
        intent.putExtra("isupdate", isupdate);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so an intent built without start skips the download.
        if (getIntent().getIntExtra("isupdate", 0) != 1) {
            enterMain();
            return;
        }
        HttpUtils.request()
                .url(coreManager.getConfig().friendsUrl)
                .secure(true, true)
                .execute(new BaseCallback<Friend[]>(Friend[].class) {
                    @Override
                    public void onResponse(ObjectResult<Friend[]> result) {
                        // A failed result or a null body skips saving but still proceeds, so a
                        // download problem never blocks entry to the app.
                        if (Result.checkSuccess(mContext, result) && result.getData() != null) {
                            FriendDao.getInstance().saveFriends(coreManager.getSelf().getUserId(), result.getData());
                        }
                        enterMain();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error, the user sees a toast and continues with whatever
                        // friends were already stored.
                        ToastHelper.showNetworkError(mContext);
                        enterMain();
                    }
                });
    }

    private void enterMain() {
        LoginResultHelper.notifyLogin(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
