/*
 * Turns each reply to a posted envelope into exactly one ResultCallback call. enqueue starts the
 * Retrofit call, and its callbacks arrive on the main thread because of the executor ApiClient
 * sets. A reply whose "result" code is "1" goes to onSuccess; any other code goes to onFailure
 * with that code. Network errors and unreadable replies go to onFailure with code "exception" and
 * also show a toast.
 */
package com.miririx.baodai.api;

import androidx.annotation.NonNull;

import com.miririx.commonlib.util.ToastUtils2;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.callback.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler {
    //返回结果处理
    private static void parseResponse(String msg, ResultCallback callback) throws Exception {
        JSONObject json = new JSONObject(msg);
        // Without "result" the reply counts as unparseable, and enqueue answers onFailure.
        if (json.has("result")) {
            String result = json.getString("result");
            // "result" is read as a string and parsed again, so it works whether the server sends
            // it as a nested object or as JSON text.
            JSONObject record = new JSONObject(result);
            // A missing code stays "" and so counts as a failure.
            String resCode = "";
            String message = "";
            if (record.has("code")) {
                resCode = record.getString("code");
            }
            if (record.has("message")) {
                message = record.getString("message");
            }
            //响应成功
            if ("1".equals(resCode)) {
                // A missing "data" key gives onSuccess an empty string. Present data is passed on
                // as JSON text, for example "{\"a\":1}".
                String data = "";
                if (json.has("data")) {
                    data = json.getString("data");
                }
                callback.onSuccess(data);
            } else {
                //响应失败
                callback.onFailure(resCode, message);
            }
        } else {
            throw new JSONException("no result");
        }
    }

    public static void enqueue(Call<ResponseBody> call, ResultCallback callback) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null on a non-2xx status, and that null falls into
                    // the catch below as a parse failure. An exception thrown from inside
                    // onSuccess is caught the same way.
                    String msg = response.body().string();
                    LogUtils.debug("onResponse", msg);
                    parseResponse(msg, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure("exception", "数据解析异常");
                    LogUtils.debug("onResponse", "数据解析异常");
                    ToastUtils2.show("数据解析异常");
                }
                call.cancel();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This runs when no HTTP response arrived at all, and the callback gets the
                // throwable's message.
                ToastUtils2.show("服务器开小差了");
                callback.onFailure("exception", t.getMessage());
                LogUtils.debug("onResponse", "服务器开小差了");
                call.cancel();
            }
        });
    }
}
