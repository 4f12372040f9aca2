/*
 * Starts an Alipay payment from a pre-signed order string and reports the outcome to a
 * PayCallback. pay gives ThreadPoolManager a task that calls PayTask.pay and posts the raw result
 * string back through the handler. The handler parses that string into a PayResult and chooses
 * success or error from its status code.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付
 */

public class AlipayHelper {

    /**
     * Must be an Activity, because the pay task casts it to one before building the PayTask.
     */
    private Context context;
    private PayCallback callBack;

    public AlipayHelper(Context context, PayCallback callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    public void pay(final String signString) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask((Activity) context);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(signString, true);
                handler.sendMessage(handler.obtainMessage(1, result));
            }
        };

        ThreadPoolManager.getInstance().execute(payRunnable);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the helper, and the callbacks run on that thread.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((String) msg.obj);
            switch (msg.what) {
                case 1:
                    if (callBack != null && payResult != null) {
                        String resultStatus = payResult.resultStatus;
                        // Only status 9000 counts as success. Any other code, such as 6001, goes
                        // to onError with its text from the map, or with null for a code the map
                        // does not hold.
                        if (TextUtils.equals(resultStatus, "9000")) { // 支付成功
                            callBack.onSuccess();
                        } else {
                            callBack.onError(payResult.codeMessages.get(resultStatus));
                        }
                    }
                default:
                    break;
            }
        }
    };

}
