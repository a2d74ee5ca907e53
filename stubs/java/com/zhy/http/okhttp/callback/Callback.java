// A stand-in for com.zhy.http.okhttp (okhttputils), not the real library: the callback base with
// the hooks the app overrides; every hook runs on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lacks okhttputils's validateReponse hook: only a 2xx reply counts as success.
 */
public abstract class Callback<T> {

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    public void inProgress(float progress, long total, int id) {
    }

    /** 在子线程中把响应解析为 T */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
