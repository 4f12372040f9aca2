/*
 * Receives the outcome of a payment: success, or an error message.
 */
package unnamed;

/**
 * 支付回调
 */

public interface PayCallback {

    void onSuccess();

    void onError(String error);
}
