/*
 * Sends registration and SMS-login requests through the HTTP library's secure request mode. Each
 * public method copies the caller's params into a new map, so the caller's map is never modified.
 * It then adds its own fields and hands the map to post, which passes the parsed
 * LoginRegisterResult or the exception to the caller's consumers. Registration and SMS
 * registration share one path and one endpoint.
 */
package com.sk.weichat.helper;

import android.content.Context;
import android.text.TextUtils;

import com.sk.weichat.bean.LoginRegisterResult;
import com.sk.weichat.ui.base.CoreManager;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;

public class LoginSecureHelper {
    public static void secureRegister(Context ctx, CoreManager coreManager, String thirdToken, String thirdTokenType,
                                      Map<String, String> params, Consumer<Throwable> onError,
                                      Consumer<ObjectResult<LoginRegisterResult>> onSuccess) {
        Map<String, String> all = new HashMap<>(params);
        // The third-party token is sent only when non-empty, so a plain registration carries
        // neither key. thirdTokenType is added alongside it whatever its value.
        if (!TextUtils.isEmpty(thirdToken)) {
            all.put("thirdToken", thirdToken);
            all.put("thirdTokenType", thirdTokenType);
        }
        post(coreManager.getConfig().registerUrl, all, onError, onSuccess);
    }

    public static void secureSmsRegister(Context ctx, CoreManager coreManager, String thirdToken, String thirdTokenType,
                                         Map<String, String> params, Consumer<Throwable> onError,
                                         Consumer<ObjectResult<LoginRegisterResult>> onSuccess) {
        secureRegister(ctx, coreManager, thirdToken, thirdTokenType, params, onError, onSuccess);
    }

    public static void smsLoginSecure(Context ctx, CoreManager coreManager, String smsCode, String areaCode, String phone,
                                      Map<String, String> params, Consumer<Throwable> onError,
                                      Consumer<ObjectResult<LoginRegisterResult>> onSuccess) {
        Map<String, String> all = new HashMap<>(params);
        // These three keys are put after the caller's params are copied, so they override any
        // same-named entries the caller passed.
        all.put("smsCode", smsCode);
        all.put("areaCode", areaCode);
        all.put("telephone", phone);
        post(coreManager.getConfig().smsLoginUrl, all, onError, onSuccess);
    }

    private static void post(String url, Map<String, String> params, Consumer<Throwable> onError,
                             Consumer<ObjectResult<LoginRegisterResult>> onSuccess) {
        // These calls use secure(true, false), which differs from DataDownloadActivity's
        // secure(true, true) only in the second flag; HttpUtils defines what each flag controls.
        HttpUtils.request().url(url).params(params).secure(true, false)
                .execute(new BaseCallback<LoginRegisterResult>(LoginRegisterResult.class) {
                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        onSuccess.accept(result);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        onError.accept(e);
                    }
                });
    }
}
