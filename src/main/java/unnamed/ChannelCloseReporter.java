/*
 * Sends one GET request to a stats endpoint, with the push URL URL-encoded as the url query value,
 * and reports the outcome to the held l instance. It calls Q once a response line parses as JSON,
 * and R on any exception. setMediaCapture must come before reportChannelClose: with no l instance,
 * the Q call throws and the R call in the catch throws again, out of the method. logLevel controls
 * logging: 4 or more logs success, 1 or more logs failure, and the default of 0 logs nothing.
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
 * 频道关闭上报器
 */
public class ChannelCloseReporter {

    // 媒体捕获核心引用
    private l mediaCapture;
    // 日志级别（1=错误,4=信息）
    private int logLevel;

    // 设置媒体捕获核心引用
    public void setMediaCapture(l mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    // 设置日志级别
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void reportChannelClose(String pushUrl) {
        HttpURLConnection conn = null;
        try {
            // 初始化URL相关变量
            String url = "http://sdkstats.example/closechannel";
            // URLEncoder escapes reserved characters so the whole push URL stays a single query
            // value, e.g. ':' becomes %3A and '/' becomes %2F; a null pushUrl throws
            // NullPointerException, which the generic catch turns into an R call.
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
            // 读取响应并解析为JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // For a 4xx or 5xx status, getInputStream on the line above throws IOException, so
            // those responses reach R even though the status code is ignored; only the first line
            // of the body is read.
            String line = reader.readLine();
            // The parsed object is discarded, so parsing acts only as a check: a null line from an
            // empty body or a malformed line throws, and the generic catch calls R instead of Q.
            new JSONObject(line);
            reader.close();
            // 记录日志
            if (logLevel >= 4) {
                Log.i("ExampleLiveStream", "example livestreaming:info:send close Heartbeat finished");
            }
            mediaCapture.Q();
        } catch (IOException e) {
            // IO异常处理
            mediaCapture.R();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send close Heartbeat error:IOException");
            }
        } catch (Exception e) {
            // 其他异常处理
            mediaCapture.R();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send close Heartbeat error:Exception");
            }
        } finally {
            // 断开连接，同时关闭读取器所用的输入流
            if (conn != null) {
                // conn is still null when encoding or URL construction failed before
                // openConnection, hence the check.
                conn.disconnect();
            }
        }
    }
}
