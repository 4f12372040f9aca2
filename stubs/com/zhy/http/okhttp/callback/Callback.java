// Stands in for okhttputils' Callback (com.zhy): parseNetworkResponse runs on the background thread, the rest on
// the main looper.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);

    public void inProgress(float progress, long total) {
    }
}
