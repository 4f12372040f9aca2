// Stands in for the Qiniu SDK's UploadManager: put() POSTs the file to the API stand-in's upload store
// (ApiUrls.currentBaseUrl + "upload?key=..&token=..") and reports progress and completion on the main looper.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import unnamed.ApiUrls;

public class UploadManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final OkHttpClient client;

    public UploadManager() {
        this(new Configuration.Builder().build());
    }

    public UploadManager(Configuration config) {
        client = CLIENT.newBuilder().connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS).build();
    }

    /**
     * Unlike the Qiniu SDK, this stub always sends the whole file in one POST to
     * ApiUrls.currentBaseUrl + "upload" and never splits it into resumable blocks, whatever the
     * Configuration asks for.
     */
    public void put(String filePath, final String key, String token, final UpCompletionHandler handler, final UploadOptions options) {
        final Handler main = new Handler(Looper.getMainLooper());
        final File file = new File(filePath);
        final String type = options != null && options.mimeType != null ? options.mimeType : "application/octet-stream";
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(type);
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buf = new byte[16384];
                long sent = 0, total = file.length();
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                            // A cancel reaches the handler through onFailure as status -1 with
                            // this message, while the Qiniu SDK reports a cancelled upload as
                            // status -2.
                            throw new IOException("cancelled by user");
                        }
                        sink.write(buf, 0, n);
                        sent += n;
                        final double percent = total > 0 ? sent * 1.0 / total : 1;
                        if (options != null && options.progressHandler != null) {
                            main.post(() -> options.progressHandler.progress(key, percent));
                        }
                    }
                }
            }
        };
        HttpUrl url = HttpUrl.get(ApiUrls.currentBaseUrl + "upload").newBuilder()
                .addQueryParameter("key", key).addQueryParameter("token", token).build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ResponseInfo info = new ResponseInfo(-1, String.valueOf(e.getMessage()));
                main.post(() -> handler.complete(key, info, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                JSONObject json = null;
                try {
                    json = new JSONObject(text);
                } catch (Exception ignored) {
                }
                final JSONObject res = json;
                final ResponseInfo info = new ResponseInfo(response.code(), response.isSuccessful() ? null
                        : json != null ? json.optString("error", text) : text);
                main.post(() -> handler.complete(key, info, res));
            }
        });
    }
}
