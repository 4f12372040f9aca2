// Stand-in for the WeChat SDK's (com.tencent.mm.opensdk) request base class.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** False when a required field is missing; such a request is not sent. */
    public abstract boolean checkArgs();
}
