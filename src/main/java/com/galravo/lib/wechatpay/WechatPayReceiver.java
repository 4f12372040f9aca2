/*
 * Receives the payment-result broadcast and passes it to a WechatPayCallback. registReceiver
 * subscribes this receiver on the given context for one fixed action. onReceive then calls the
 * success or error method based on the broadcast's extras.
 */
package com.galravo.lib.wechatpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import unnamed.WechatPayCallback;

public class WechatPayReceiver extends BroadcastReceiver {

    private Context context;
    private WechatPayCallback callBack;

    public WechatPayReceiver(Context context, WechatPayCallback callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    public void registReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MicroMsg.SDKSample.WXPayEntryActivityWECHATPAY");
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; older versions use plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "MicroMsg.SDKSample.WXPayEntryActivityWECHATPAY".equals(intent.getAction()) && callBack != null) {
            // A missing isSuccess extra counts as failure, and the reason passed on is null when
            // that extra is absent.
            if (intent.getBooleanExtra("isSuccess", false)) {
                callBack.onWechatPaySuccess();
            } else {
                callBack.onWechatPayError(intent.getStringExtra("reason"));
            }
        }
    }
}
