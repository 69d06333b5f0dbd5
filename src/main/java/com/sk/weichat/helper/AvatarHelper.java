/*
 * Loads a user's avatar into an ImageView from the avatar endpoint, passing userId as a query
 * parameter.
 */
package com.sk.weichat.helper;

import android.widget.ImageView;

import com.sk.weichat.MyApplication;

public class AvatarHelper {
    private static final AvatarHelper instance = new AvatarHelper();

    public static AvatarHelper getInstance() {
        return instance;
    }

    public void display(String name, String userId, ImageView view, boolean thumb) {
        view.setContentDescription(name);
        String url = MyApplication.getInstance().getCoreManager().getConfig().avatarUrl + "?userId=" + userId;
        // Failures are swallowed, so the view keeps whatever image it already had.
        ImageCodeLoader.loadImageCode(view.getContext(), url, view::setImageBitmap, e -> {
        });
    }
}
