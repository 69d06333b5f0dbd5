/*
 * Fetches an image with the shared OkHttp client and decodes it to a Bitmap, delivering the
 * outcome to the caller on the main thread. Network failures, non-2xx responses and bodies that
 * don't decode all end in onError.
 */
package com.sk.weichat.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ImageCodeLoader {
    public static void loadImageCode(Context ctx, String url, Consumer<Bitmap> onSuccess, Consumer<Exception> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        HttpUtils.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> onError.accept(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response once decoding is done. The posted lambda
                // only reads the status code, which stays available after closing.
                try (Response r = response) {
                    Bitmap bitmap = r.isSuccessful() ? BitmapFactory.decodeStream(r.body().byteStream()) : null;
                    main.post(() -> {
                        if (bitmap == null) {
                            onError.accept(new IOException("no image: HTTP " + r.code()));
                        } else {
                            onSuccess.accept(bitmap);
                        }
                    });
                }
            }
        });
    }
}
