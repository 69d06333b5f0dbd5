// Stand-in for the WeChat open SDK (sign-in service): it hands the auth request to the WeChat app by intent, and
// turns that app's answer, an intent to WXEntryActivity with the extras errCode, code and state, into a
// SendAuth.Resp. It never answers by itself.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    /**
     * checkSignature is ignored in this stub, unlike the SDK, which with true checks the WeChat
     * app's signature before talking to it.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return appId.equals(id);
            }

            @Override
            public boolean sendReq(SendAuth.Req req) {
                context.startActivity(new Intent("com.tencent.mm.SEND_AUTH").setPackage("com.tencent.mm")
                        .putExtra("appId", appId).putExtra("scope", req.scope).putExtra("state", req.state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra("errCode")) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("errCode", -1);
                resp.code = intent.getStringExtra("code");
                resp.state = intent.getStringExtra("state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
