/*
 * POSTs the current push URL as JSON to a stats endpoint and applies the server's reply, which may
 * carry a time, an action and a heartbeat interval. These values live in static fields shared by
 * every instance. On HTTP 200 it calls M when action is 1 and h when the interval differs from the
 * last one applied, then N. A non-200 status or any exception calls L instead. setMediaCapture
 * must run before sendHeartbeat, and since pushUrl is static, setPushUrl on one instance changes
 * what every instance sends.
 */
package unnamed;

import android.util.Log;

import com.netease.LSMediaCapture.l;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 流媒体心跳上报器
 */
public class HeartbeatReporter {
    // 核心媒体捕获引用
    private l mediaCapture;
    // 日志级别(1=错误,4=信息)
    private int logLevel;
    // 当前推流URL
    public static String pushUrl;
    // 服务器时间戳
    public static long serverTime = 0;
    // 上一次心跳间隔
    public static int lastInterval = 10;
    // 当前心跳间隔
    public static int interval = 10;
    // 服务器指令
    public static int action = 0;

    // 设置核心媒体捕获引用
    public void setMediaCapture(l mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    // 设置日志级别
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    // 设置推流URL
    public void setPushUrl(String url) {
        // Writes the static field, so the value applies to all instances and outlives this object.
        pushUrl = url;
    }

    /**
     * 发送心跳包到统计服务器
     */
    public void sendHeartbeat() {
        HttpURLConnection conn = null;
        try {
            // 心跳上报接口URL
            String url = "https://sdkstats.example/sdkstats/report/type=1?version=1";
            // 创建URL连接
            URL connectionUrl = new URL(url);

            // 构建JSON请求体
            JSONObject jsonObject = new JSONObject();
            // With a null pushUrl, put removes the key, so the body becomes the empty object {}.
            jsonObject.put("push_url", pushUrl);
            String content = jsonObject.toString();

            // 修复URL中的转义斜杠
            content = content.replace("\\/", "/");
            // 创建HTTP连接
            conn = (HttpURLConnection) connectionUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // The method and headers must be set before getOutputStream below opens the
            // connection; setting them afterwards throws IllegalStateException.
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // 设置连接和读取超时为30秒
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // 发送JSON数据
            OutputStream outputStream = conn.getOutputStream();
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // charset named in the Content-Type header.
            outputStream.write(content.getBytes());
            // 检查响应码
            int responseCode = conn.getResponseCode();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to the L branch without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 读取响应数据
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads the whole body in 1024-byte chunks until read returns -1, e.g. a 2500-byte
                // body takes reads of 1024, 1024 and 452 bytes.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                String jsonString = baos.toString();
                baos.close();
                is.close();

                // 解析JSON响应
                JSONObject resultObject = new JSONObject(jsonString);
                // 更新服务器时间
                if (resultObject.has("time")) {
                    // The cast needs a Long, which org.json produces only for whole numbers
                    // outside int range, such as a millisecond timestamp; any other type throws
                    // ClassCastException, so the generic catch calls L and the later keys are not
                    // applied.
                    serverTime = (Long) resultObject.get("time");
                }
                // 处理服务器指令(action=1时通知媒体捕获核心)
                if (resultObject.has("action")) {
                    // action keeps its previous static value when a reply lacks the key, but M is
                    // called only when the current reply carries action 1.
                    action = (Integer) resultObject.get("action");
                    if (action == 1) {
                        mediaCapture.M();
                    }
                }
                // 处理心跳间隔调整
                if (resultObject.has("interval")) {
                    // lastInterval and interval both start at 10, so a reply of 10 changes
                    // nothing, while 15 calls h(15) and records 15, and a later reply of 15 does
                    // not call h again.
                    interval = (Integer) resultObject.get("interval");
                    // 如果间隔变化则更新核心设置
                    if (interval != lastInterval) {
                        mediaCapture.h(interval);
                        lastInterval = interval;
                    }
                }
                // 记录日志
                if (logLevel >= 4) {
                    Log.i("ExampleLiveStream", "example livestreaming:info:send heartbeat log finished");
                }
                // N runs only after every key present in the reply has been applied, so any M or h
                // call comes before it.
                mediaCapture.N(); // 触发心跳发送成功回调
            } else {
                // 心跳发送失败处理
                if (logLevel >= 1) {
                    Log.i("ExampleLiveStream", "example livestreaming:error:send statics log failed code: "
                            + responseCode);
                }
                // A non-200 status ends here with L; serverTime, action and interval keep their
                // earlier values.
                mediaCapture.L(); // 触发心跳发送错误回调
            }
        } catch (IOException e) {
            // IO异常处理
            mediaCapture.L();
            // Covers network failures and timeouts, which are 30 seconds for the connect and for
            // each read.
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send heartbeat log error:IOException");
            }
        } catch (Exception e) {
            // 其他异常处理
            mediaCapture.L();
            // Catches JSON parse errors, ClassCastException from the casts and
            // NullPointerException; if no l instance was set, this L call throws again and leaves
            // the method.
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send heartbeat log error:Exception");
            }
        } finally {
            // 断开连接，释放输入输出流
            if (conn != null) {
                // conn is null when the failure came before openConnection, for example a JSON
                // error while building the body.
                conn.disconnect();
            }
        }
    }
}
