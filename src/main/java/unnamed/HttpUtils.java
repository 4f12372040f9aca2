/*
 * Wraps OkHttpUtils for JSON POST, GET and file download requests. Both JSON calls share
 * createCallback, which reads the body into a ResponseModel envelope and checks its status. It
 * then optionally decrypts the envelope's data field and converts that data to the caller's type
 * before invoking HttpCallback. Download progress, errors and the finished file go straight to a
 * FileDownloadCallback. Any callback argument may be null, and results are then dropped.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.http.HttpException;
import com.galravo.lib.http.response.ResponseModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class HttpUtils {

    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends postBody as the raw request body with a JSON media type; clazz decides how the
     * envelope's data is converted.
     */
    public static <T> void httpRun(final String url, final String postBody, final Class<T> clazz, final HttpCallback<T> callback) {
        Logger.e("HttpRequest request url=", url + " json=" + postBody);
        OkHttpUtils
                .postString()//
                .content(postBody)//
                .mediaType(JSON_MEDIA_TYPE)
                .url(url)//
                .build()//
                .execute(createCallback(url, clazz, callback));
    }

    /**
     * Sends a GET with a JSON Content-Type header; the response goes through the same envelope
     * handling as httpRun.
     */
    public static <T> void getHttpRun(final String url, final Class<T> clazz, final HttpCallback<T> callback) {
        Logger.e("HttpRequest request url=", url);
        OkHttpUtils
                .get()//
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .url(url)//
                .build()//
                .execute(createCallback(url, clazz, callback));
    }

    /**
     * Saves the response as fileName under fileDir; the FileCallBack forwards each event
     * unchanged.
     */
    public static void loadFile(String url, String fileDir, String fileName, final FileDownloadCallback callback) {
        OkHttpUtils//
                .get()//
                .url(url)//
                .build()//
                .execute(new FileCallBack(fileDir, fileName) {

                    @Override
                    public void inProgress(float progress, long total) {
                        if (callback != null) callback.inProgress(progress, total);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        if (callback != null) callback.onError(e);
                    }

                    @Override
                    public void onResponse(File file) {
                        if (callback != null) callback.onResponse(file);
                    }
                });
    }

    /**
     * Only status 9001 has a local message. For any other status, the empty string makes the
     * caller fall back to the server's message.
     */
    private static String getStatusMessage(int status) {
        String message = "";
        if (status == 9001) {
            message = "服务器繁忙，请稍候再试！";
        }
        return message;
    }

    private static <T> Callback<ResponseModel> createCallback(final String url, final Class<T> clazz, final HttpCallback<T> callback) {
        return new Callback<ResponseModel>() {
            @Override
            public ResponseModel parseNetworkResponse(Response response) {
                String result = null;
                try {
                    result = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d("HttpRequest", "url = " + url + "\n response = " + result);
                // An empty body, or one that could not be read because the catch above left result
                // null, becomes a null model, which onResponse reports as a "response is Null"
                // error.
                return TextUtils.isEmpty(result) ? null : JSON.parseObject(result, ResponseModel.class);
            }

            @Override
            public void onError(Call call, Exception e) {
                Logger.e("HttpRequest request url = " + url + "\n error is", e);
                if (callback != null) {
                    // The cause is only logged; the caller receives a generic error with no status
                    // set.
                    callback.onError(new HttpException("数据请求异常"));
                }
            }

            @Override
            public void onResponse(ResponseModel response) {
                Logger.d("HttpRequest", "url = " + url + "\n response2 = " + response);
                if (callback != null) {
                    if (response == null) {
                        callback.onError(new HttpException("response is Null"));
                    } else {
                        int status = response.status;
                        // Any status other than 200 becomes an error carrying that status. For
                        // example, 9001 gets the fixed busy message, while 500 gets the envelope's
                        // own message.
                        if (status != 200) {
                            String message = getStatusMessage(status);
                            if (TextUtils.isEmpty(message)) {
                                message = response.message;
                            }
                            HttpException ex = new HttpException(message);
                            ex.setStatus(status);
                            callback.onError(ex);
                        } else {
                            String data = response.data;
                            // A 200 envelope with empty data succeeds with a null result rather
                            // than an error.
                            if (!TextUtils.isEmpty(data)) {
                                if (response.isEncrypt) {
                                    try {
                                        // If decryption throws, the trace is printed and the data,
                                        // still as received, goes on to the conversion below.
                                        data = DesCrypto.desDecrypt(data, 1);
                                        Logger.d("HttpRequest", "url = " + url + "\n data = " + data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This is true when clazz is String or a supertype such as Object
                                // or CharSequence, and the text is then passed through without
                                // JSON parsing. Any other class is parsed from the data text with
                                // fastjson.
                                if (clazz.isAssignableFrom(String.class)) {
                                    callback.onResponse((T) data);
                                } else {
                                    callback.onResponse(JSON.parseObject(data, clazz));
                                }
                            } else {
                                callback.onResponse(null);
                            }
                        }
                    }
                }
            }
        };
    }
}
