// Stand-in for the QQ sign-in SDK (sign-in service): the answer's listener.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
