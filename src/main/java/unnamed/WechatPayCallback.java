/*
 * Reports a payment's outcome: success, or failure with error text.
 */
package unnamed;

/**
 * 微信支付结果回调
 */
public interface WechatPayCallback {
    void onWechatPaySuccess();

    void onWechatPayError(String error);
}
