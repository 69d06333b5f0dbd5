/*
 * Receives either a typed result, whose data HttpUtils parses into dataClass, or an error; both
 * calls arrive on the main thread.
 */
package com.xuan.xuanhttplibrary.okhttp.callback;

import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import okhttp3.Call;

public abstract class BaseCallback<T> {
    /**
     * Passed in explicitly because the generic type T is erased at runtime.
     */
    private final Class<T> dataClass;

    public BaseCallback(Class<T> dataClass) {
        this.dataClass = dataClass;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    public abstract void onResponse(ObjectResult<T> result);

    public abstract void onError(Call call, Exception e);
}
