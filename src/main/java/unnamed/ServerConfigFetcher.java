/*
 * Fetches a JSON configuration for a push URL with a GET request to a stats endpoint and copies
 * each key that is present into a field. It then passes the scheduling flag and the QoS values to
 * the l instance in one call to a, or calls P on any exception. The fields persist across calls,
 * so a key missing from a later reply keeps its earlier value. setMediaCapture must come before
 * fetchServerConfig.
 */
package unnamed;

import android.util.Log;

import com.netease.LSMediaCapture.l;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 服务器配置获取器
 */
public class ServerConfigFetcher {
    // 媒体捕获核心引用
    private l mediaCapture;
    // 日志级别(1=错误,4=信息等)
    private int logLevel;
    // 推流主机地址
    private String pushHost;
    // Android过滤开关
    private boolean androidFilter;
    // QoS调整间隔
    private int qosAdjustInterval;
    // QoS阈值1-4
    private int qosThreshold1;
    /**
     * Threshold n pairs with step n; the call to a passes threshold1, step1, threshold2, step2,
     * threshold3, step3, then threshold4 alone, followed by qosType.
     */
    private int qosThreshold2;
    private int qosThreshold3;
    private int qosThreshold4;
    // QoS步长1-3
    private int qosStep1;
    private int qosStep2;
    private int qosStep3;
    // QoS类型
    private int qosType;
    // IP调度开关
    private boolean ipCenterSchedule = false;

    // 设置媒体捕获核心引用
    public void setMediaCapture(l mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    // 设置日志级别
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    // 获取服务器配置方法
    public void fetchServerConfig(String pushUrl) {
        HttpURLConnection conn = null;
        try {
            // 初始化URL相关变量
            String url = "http://sdkstats.example/httpdns";
            // The push URL is URL-encoded into a single query value; a null pushUrl throws
            // NullPointerException, which ends in P.
            String requestUrl = url + "?url=" + URLEncoder.encode(pushUrl, "UTF-8");
            // 创建URL连接
            URL connectionUrl = new URL(requestUrl);
            conn = (HttpURLConnection) connectionUrl.openConnection();
            // 设置连接和读取超时
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            // 连接服务器
            conn.connect();
            // 获取响应码(但不处理)
            conn.getResponseCode();
            // 创建输入流读取器
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line is parsed. A 4xx or 5xx status makes getInputStream throw
            // IOException, so the ignored status code still leads to P.
            String line = reader.readLine();
            // 解析JSON响应
            JSONObject resultObject = new JSONObject(line);

            // 解析IP调度开关
            if (resultObject.has("ip_center_schedule")) {
                // Each cast needs the exact type org.json produced: true or false for Boolean, a
                // string for String, and a whole number within int range for Integer. For example,
                // "qos_type": 2.0 yields a Double, whose cast throws ClassCastException and leads
                // to P.
                ipCenterSchedule = (Boolean) resultObject.get("ip_center_schedule");
            }

            // 解析推流主机地址
            if (resultObject.has("host_pushurl")) {
                pushHost = (String) resultObject.get("host_pushurl");
            }

            // 解析Android过滤开关
            if (resultObject.has("android_filter")) {
                androidFilter = (Boolean) resultObject.get("android_filter");
            }
            // 解析各种QoS参数
            if (resultObject.has("qos_adjust_interval")) {
                // The checks run in a fixed order, whatever the key order in the JSON. A failing
                // cast stops at that key, so earlier fields are already updated and later ones
                // keep their previous values.
                qosAdjustInterval = (Integer) resultObject.get("qos_adjust_interval");
            }
            if (resultObject.has("qos_adjust_threshold1")) {
                qosThreshold1 = (Integer) resultObject.get("qos_adjust_threshold1");
            }
            if (resultObject.has("qos_adjust_step1")) {
                qosStep1 = (Integer) resultObject.get("qos_adjust_step1");
            }
            if (resultObject.has("qos_adjust_threshold2")) {
                qosThreshold2 = (Integer) resultObject.get("qos_adjust_threshold2");
            }
            if (resultObject.has("qos_adjust_step2")) {
                qosStep2 = (Integer) resultObject.get("qos_adjust_step2");
            }
            if (resultObject.has("qos_adjust_threshold3")) {
                qosThreshold3 = (Integer) resultObject.get("qos_adjust_threshold3");
            }
            if (resultObject.has("qos_adjust_step3")) {
                qosStep3 = (Integer) resultObject.get("qos_adjust_step3");
            }
            if (resultObject.has("qos_adjust_threshold4")) {
                qosThreshold4 = (Integer) resultObject.get("qos_adjust_threshold4");
            }
            if (resultObject.has("qos_type")) {
                qosType = (Integer) resultObject.get("qos_type");
            }
            // 关闭读取器
            reader.close();
            // 记录日志
            if (logLevel >= 4) {
                // Logs before the values go to a, which receives every QoS field and the
                // scheduling flag, with 0 or false for any key never received.
                Log.i("ExampleLiveStream","example livestreaming:info:get m_use_ip_center_schedule finished");
            }
            // 将配置传递给媒体捕获核心
            mediaCapture.a(ipCenterSchedule, qosAdjustInterval, qosThreshold1, qosStep1, qosThreshold2,qosStep2,qosThreshold3,qosStep3,qosThreshold4,qosType);
        } catch (IOException e) {
            // IO异常处理
            mediaCapture.P();
            // On failure P is called and a is not, so l gets nothing from this call even if some
            // fields were already updated.
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream","example livestreaming:error:get m_use_ip_center_schedule error:IOException");
            }
        }
        catch (Exception e) {
            // 其他异常处理
            mediaCapture.P();
            // Catches JSON errors, a null first line, ClassCastException from the casts and
            // NullPointerException; with no l instance, the P call itself throws out of the
            // method.
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream","example livestreaming:error:get m_use_ip_center_schedule error:Exception");
            }
        } finally {
            // 断开连接，同时关闭读取器所用的输入流
            if (conn != null) {
                // conn stays null when encoding or URL construction failed before openConnection.
                conn.disconnect();
            }
        }
    }
}
