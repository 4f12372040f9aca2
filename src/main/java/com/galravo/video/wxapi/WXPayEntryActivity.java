/*
 * Receives the pay callback intent and hands it to the SDK, which passes the outcome to onResp.
 * The screen then finishes at once, since it has nothing to show.
 */
package com.galravo.video.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.StringUtils;
import unnamed.WeChatPayHelper;

/**
 * WeChat starts this screen with the pay outcome; it is passed on as the WechatPayReceiver
 * broadcast and the screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Success sends no message, and a user cancel sends a fixed cancel hint. Any other code
        // sends the SDK's error text, or a generic retry hint when that text is empty.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatPayHelper.sendResult(this, true, null);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            WeChatPayHelper.sendResult(this, false, "已取消微信支付");
        } else {
            WeChatPayHelper.sendResult(this, false, StringUtils.isEmpty(resp.errStr) ? "课程支付失败，请重试" : resp.errStr);
        }
    }
}
