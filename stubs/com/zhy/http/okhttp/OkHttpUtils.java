// Stands in for okhttputils' OkHttpUtils (com.zhy): postString()/get() request builders on okhttp3, one client,
// results delivered to the main looper.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static RequestCall postString() {
        return new RequestCall(true);
    }

    public static RequestCall get() {
        return new RequestCall(false);
    }

    public static class RequestCall {
        private final boolean post;
        private final Request.Builder request = new Request.Builder();
        private String content = "";
        private MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

        RequestCall(boolean post) {
            this.post = post;
        }

        public RequestCall content(String content) {
            this.content = content;
            return this;
        }

        public RequestCall mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public RequestCall url(String url) {
            request.url(url);
            return this;
        }

        public RequestCall addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        /**
         * Unlike okhttputils, where get() and postString() return builders whose build() creates a
         * separate RequestCall, this stub's builder is the call itself, so build() only returns
         * the same object.
         */
        public RequestCall build() {
            return this;
        }

        public <T> void execute(final Callback<T> callback) {
            if (post) request.post(RequestBody.create(mediaType, content));
            final Handler main = new Handler(Looper.getMainLooper());
            CLIENT.newCall(request.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(() -> callback.onError(call, e));
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                        final T result = callback.parseNetworkResponse(r);
                        main.post(() -> callback.onResponse(result));
                    } catch (final Exception e) {
                        main.post(() -> callback.onError(call, e));
                    }
                }
            });
        }
    }
}
