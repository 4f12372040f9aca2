// Stand-in for the WeChat SDK's (com.tencent.mm.opensdk) response: the outcome WeChat returns to the app.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
}
