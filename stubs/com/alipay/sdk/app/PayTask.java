// Stand-in for the Alipay SDK's pay task (com.alipay.sdk.app): billing stand-in, every order comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Test-only: the status every pay() answers; "6001" (user cancelled) by default, a test may set "9000" (paid). */
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** Answers in the form "resultStatus={..};memo={..};result={..}"; result carries the order string only when paid. */
    public String pay(String orderInfo, boolean showPayLoading) {
        String status = resultStatus;
        boolean paid = "9000".equals(status);
        return "resultStatus={" + status + "};memo={" + (paid ? "" : "用户取消") + "};result={" + (paid ? orderInfo : "") + "}";
    }
}
