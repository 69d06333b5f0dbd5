/*
 * Shows a web page in a full-screen WebView. Two static launchers open it on the user agreement or
 * the privacy policy address taken from the current config.
 */
package com.sk.weichat.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.sk.weichat.MyApplication;
import com.sk.weichat.ui.base.BaseActivity;

public class PrivacyAgreeActivity extends BaseActivity {
    public static void openUserAgreement(Context ctx) {
        open(ctx, MyApplication.getInstance().getCoreManager().getConfig().userAgreementUrl);
    }

    public static void openPrivacyPolicy(Context ctx) {
        open(ctx, MyApplication.getInstance().getCoreManager().getConfig().privacyPolicyUrl);
    }

    private static void open(Context ctx, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context, such as the
        // application.
        ctx.startActivity(new Intent(ctx, PrivacyAgreeActivity.class).putExtra("url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The address comes only from the url extra that open sets, and it is loaded after the
        // WebView is attached.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
