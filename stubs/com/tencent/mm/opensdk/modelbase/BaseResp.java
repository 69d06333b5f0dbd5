// Stand-in for the WeChat open SDK (sign-in service): only what WXEntryActivity calls.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
    }
}
