// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): WeChat's answer to a request. errCode 0 is done,
// -2 cancelled by the user, -4 refused.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();
}
