package unnamed;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付. Saves value under key for the paying page to match the result against and sends the
 * pay request to WeChat; WeChat answers through WXPayEntryActivity.
 */
public class WeChatPayHelper {
    private final Context context;

    public WeChatPayHelper(Context context, String key, String value) {
        this.context = context;
        PreferenceHelper.insertString(key, value);
    }

    /**
     * payInfo holds the server-signed fields appid, partnerid, prepayid, noncestr, timestamp,
     * package and sign.
     */
    public void wechatPay(JSONObject payInfo) {
        String appId = payInfo.getString("appid");
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = payInfo.getString("partnerid");
        req.prepayId = payInfo.getString("prepayid");
        req.nonceStr = payInfo.getString("noncestr");
        req.timeStamp = payInfo.getString("timestamp");
        req.packageValue = payInfo.getString("package");
        req.sign = payInfo.getString("sign");
        if (!api.sendReq(req)) {
            sendResult(context, false, "微信支付调用失败，请确认已安装微信");
        }
    }

    /**
     * The WechatPayReceiver broadcast, also sent by WXPayEntryActivity with WeChat's answer.
     */
    public static void sendResult(Context context, boolean success, String reason) {
        context.sendBroadcast(new Intent("MicroMsg.SDKSample.WXPayEntryActivityWECHATPAY")
                .setPackage(context.getPackageName()).putExtra("isSuccess", success).putExtra("reason", reason));
    }
}
