/*
 * Parses a raw Alipay result string of semicolon-separated key={value} pairs into resultStatus,
 * memo and result. It also keeps a table that maps status codes to display messages. An empty
 * input leaves every field null and the table empty.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付返回结果
 */

public class PayResult {
    public String resultStatus;
    public String memo;
    public String result;
    public Map<String, String> codeMessages = new HashMap<>();

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult))
            return;

        codeMessages.clear();
        codeMessages.put("9000", "订单支付成功"); // 支付成功
        codeMessages.put("8000", "支付结果确认中"); // 支付中
        codeMessages.put("4000", "订单支付失败");
        codeMessages.put("6001", "用户中途取消支付操作"); // 支付取消
        codeMessages.put("6002", "网络连接出错");

        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = extractValue(resultParam, "resultStatus");
            }
            // result is matched together with its '=' so that it does not also catch the
            // resultStatus piece.
            if (resultParam.startsWith("result=")) {
                result = extractValue(resultParam, "result");
            }
            if (resultParam.startsWith("memo")) {
                memo = extractValue(resultParam, "memo");
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={"
                + result + "}";
    }

    private String extractValue(String content, String key) {
        String prefix = key + "={";
        // Takes the text from just after 'key={' up to the last '}'; for example, 'memo={ok}'
        // gives 'ok'.
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }
}
