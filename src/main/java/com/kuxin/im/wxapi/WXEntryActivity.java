/*
 * Bridges the WeChat SDK's authorization flow into the app's login screen. wxLogin sends an
 * authorization request from any activity, and the SDK later launches this activity. Its onCreate
 * hands the intent to the SDK to dispatch onResp and then finishes at once, because the activity
 * has no layout of its own. A successful auth response becomes a WXUploadResult with the code and
 * state, which goes to LoginActivity; every other response shows a cancellation toast.
 */
package com.kuxin.im.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.sk.weichat.bean.WXUploadResult;
import com.sk.weichat.ui.account.LoginActivity;
import com.sk.weichat.util.ToastHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.weapp.faceline.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String APP_ID = "wx00000000000000";

    public static void wxLogin(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The auth response carries a state value back, and onResp copies whatever value arrives
        // into the result without comparing it.
        req.state = "login";
        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, APP_ID, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            WXUploadResult result = new WXUploadResult();
            result.setCode(((SendAuth.Resp) resp).code);
            result.setState(((SendAuth.Resp) resp).state);
            LoginActivity.startFromWeChat(this, result);
        } else {
            ToastHelper.showToastRes(this, R.string.tip_third_login_cancelled);
        }
    }
}
