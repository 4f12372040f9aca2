/*
 * Obtains a replacement push URL over HTTP and hands it to the l instance through e, or calls O
 * when the request or parsing fails. requestNewUrl sends the original URL in request headers to a
 * fixed host and takes the first line of the reply as the new URL. resolveUrl instead rewrites the
 * host of the original URL, POSTs an empty JSON object to that address, and rebuilds a URL from
 * the '&'-separated reply. The two methods share only the mediaCapture reference, which must be
 * set first.
 */
package unnamed;

import android.util.Log;

import com.netease.LSMediaCapture.l;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP DNS解析器
 */
public class HttpDnsResolver {
    // 媒体捕获核心引用
    private l mediaCapture;
    // 日志级别(1=错误,4=信息)
    private int logLevel;
    // 解析后的URL
    private String resolvedUrl;

    // 设置媒体捕获核心引用
    public void setMediaCapture(l mediaCapture) {
        this.mediaCapture = mediaCapture;
    }
    /**
     * 请求新的URL
     *
     * @param originalURL 原始URL
     */
    public void requestNewUrl(String originalURL) {
        HttpURLConnection conn = null;
        try {
            // 初始化URL相关变量
            String url = "http://sdkoptedge.chinanetcenter.com";
            // 创建URL连接
            URL connectionUrl = new URL(url);
            conn = (HttpURLConnection) connectionUrl.openConnection();
            // 设置连接和读取超时
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            // 设置请求头
            conn.setRequestProperty("WS_URL", originalURL);
            // The original URL travels in the WS_URL header set just above rather than in the
            // query string; the two other headers are sent as the fixed strings shown.
            conn.setRequestProperty("WS_RETIP_NUM", "1");
            conn.setRequestProperty("WS_URL_TYPE", "3");
            // 连接服务器
            conn.connect();
            // 获取响应码
            int responseCode = conn.getResponseCode();
            // Only 200 passes; any other status calls O without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 读取响应
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line is used; an empty body yields null, which is passed to e
                // unchanged.
                String newURL = reader.readLine();
                reader.close();
                // 将新URL传递给媒体捕获核心
                mediaCapture.e(newURL);
                // 记录日志
                if (logLevel >= 4) {
                    Log.i("ExampleLiveStream", "example livestreaming:info:send http DNS request success:newURL is "
                            + newURL);
                }
            } else {
                // 处理错误响应
                mediaCapture.O();
                if (logLevel >= 1) {
                    Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request error:ResponseCode is "
                            + responseCode);
                }
            }
        } catch (IOException e) {
            // IO异常处理
            mediaCapture.O();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request error:IOException");
            }
        } catch (Exception e) {
            // 其他异常处理
            mediaCapture.O();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request error:Exception");
            }
        } finally {
            // 断开连接，释放输入输出流
            if (conn != null) {
                // conn stays null if URL construction failed, hence the check.
                conn.disconnect();
            }
        }
    }

    /**
     * 解析URL
     *
     * @param originalURL 原始URL
     */
    public void resolveUrl(String originalURL) {
        HttpURLConnection conn = null;
        try {
            // 分割URL
            String[] arr = originalURL.split("\\/");
            // 初始化URL相关变量
            String url2 = arr[2].replace("p", "pn");
            // The scheme is always http, whatever the original used.
            String requestUrl = "http://" + url2;
            // 构建最终URL
            for (int i = 3; i < arr.length; i++) {
                requestUrl += "/";
                requestUrl += arr[i];
            }
            // 添加参数
            requestUrl += "&get_url=2";
            // 创建URL连接
            URL connectionUrl = new URL(requestUrl);
            // 构建JSON请求体
            JSONObject jsonObject = new JSONObject();
            // The body is always {}, which has no slashes, so the replace below leaves it as is.
            String content = jsonObject.toString();
            // 修复URL中的转义斜杠
            content = content.replace("\\/", "/");
            // 创建HTTP连接
            conn = (HttpURLConnection) connectionUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // 设置连接和读取超时
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 发送JSON数据
            OutputStream outputStream = conn.getOutputStream();
            // The POST method, content type and timeouts are set above because getOutputStream
            // opens the connection.
            outputStream.write(content.getBytes());
            // 检查响应码
            int responseCode = conn.getResponseCode();
            // Only 200 passes; other statuses log and call O without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 读取响应数据
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads the whole body in 1024-byte chunks until read returns -1.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // 获取解析后的URL
                resolvedUrl = baos.toString();
                // 处理URL数组
                String url = "";
                // The reply needs at least four '&'-separated pieces, because index 3 is read
                // next; fewer pieces throw ArrayIndexOutOfBoundsException and end in O.
                arr = resolvedUrl.split("&");
                // replaceAll takes a regular expression, and "pn" matches literally, so every "pn"
                // in the fourth piece becomes "p".
                url2 = arr[3].replaceAll("pn", "p");
                // Joins every piece except the last two, each followed by '&', then appends the
                // adjusted fourth piece; e.g. the reply q&r&s&pn1 gives q&r&p1.
                for (int i = 0; i < arr.length - 2; i++) {
                    url += arr[i];
                    url += "&";
                }
                // 构建最终URL
                url += url2;
                baos.close();
                is.close();
                // 记录日志
                if (logLevel >= 4) {
                    Log.i("ExampleLiveStream", "example livestreaming:info:send http DNS request finished");
                }
                // The rebuilt URL goes to e only after the streams are closed and the log is
                // written.
                mediaCapture.e(url);
            } else {
                // 处理错误响应
                if (logLevel >= 1) {
                    Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request failed code: "
                            + responseCode);
                }
                // O follows the log line here, while the exception paths call O before logging.
                mediaCapture.O();
            }
        } catch (IOException e) {
            // IO异常处理
            mediaCapture.O();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request error:IOException");
            }
        } catch (Exception e) {
            // 其他异常处理
            mediaCapture.O();
            if (logLevel >= 1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send http DNS request error:Exception");
            }
        } finally {
            // 断开连接，释放输入输出流
            if (conn != null) {
                // conn stays null when splitting or URL building failed before openConnection.
                conn.disconnect();
            }
        }
    }
}
