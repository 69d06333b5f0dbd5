/*
 * A small fluent HTTP client over one shared OkHttpClient. Callers chain url, params and secure,
 * then call execute; GET puts the parameters in the query and POST puts them in a form body. Each
 * reply is parsed as JSON with resultCode, resultMsg and data into an ObjectResult typed by the
 * callback's data class. Success and failure are both posted to the main thread, and the static
 * accessToken, set by SecurityInitHelper, is added only when secure asks for it.
 */
package com.xuan.xuanhttplibrary.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    /**
     * Shared by all requests, so connections and threads are pooled.
     */
    public static final OkHttpClient client = new OkHttpClient();
    public static String accessToken;

    public static RequestBuilder request() {
        return new RequestBuilder();
    }

    public static class RequestBuilder {
        private String url;
        /**
         * LinkedHashMap keeps insertion order, so parameters appear in the order they were added.
         * Putting a key again keeps its first position but takes the last value.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private boolean post;

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder params(Map<String, String> params) {
            // Copies the entries, so later changes to the caller's map are not seen.
            this.params.putAll(params);
            return this;
        }

        public RequestBuilder param(String key, String value) {
            params.put(key, value);
            return this;
        }

        // post: the parameters go in the body; withToken: the user's access_token goes with them
        public RequestBuilder secure(boolean post, boolean withToken) {
            this.post = post;
            // The token is read at this moment, so it must be set before secure is called. With no
            // token the parameter is left out, and calling secure again overwrites post.
            if (withToken && accessToken != null) {
                params.put("access_token", accessToken);
            }
            return this;
        }

        public String buildUrl() {
            // A malformed url throws here, on the caller's thread, before any callback runs.
            HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
            if (!post) {
                // Each value is encoded; for example, params a=1 and b=x y give ?a=1&b=x%20y.
                params.forEach(builder::addQueryParameter);
            }
            return builder.build().toString();
        }

        public <T> void execute(BaseCallback<T> callback) {
            Request.Builder request = new Request.Builder().url(buildUrl());
            if (post) {
                FormBody.Builder body = new FormBody.Builder();
                params.forEach((key, value) -> {
                    // Null values are skipped, because FormBody.Builder.add needs non-null text.
                    if (value != null) {
                        body.add(key, value);
                    }
                });
                request.post(body.build());
            }
            // Both outcomes are posted through this handler, so callbacks run on the UI thread.
            Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failures, timeouts and cancellations all end here.
                    main.post(() -> callback.onError(call, e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response whether or not parsing succeeds.
                    try (Response r = response) {
                        // The HTTP status is not checked. A body that is not JSON throws and goes
                        // to onError, while a JSON error body still parses.
                        JSONObject json = JSON.parseObject(r.body().string());
                        ObjectResult<T> result = new ObjectResult<>();
                        // getIntValue gives 0 when resultCode is absent, and Result.checkSuccess
                        // treats 0 as a failure.
                        result.setResultCode(json.getIntValue("resultCode"));
                        result.setResultMsg(json.getString("resultMsg"));
                        // The data field is parsed again from its own JSON text into the
                        // callback's class, and a missing field gives null. SupportNonPublicField
                        // lets fastjson fill non-public fields.
                        result.setData(JSON.parseObject(json.getString("data"), callback.getDataClass(), Feature.SupportNonPublicField));
                        main.post(() -> callback.onResponse(result));
                    } catch (Exception e) {
                        main.post(() -> callback.onError(call, e));
                    }
                }
            });
        }
    }
}
