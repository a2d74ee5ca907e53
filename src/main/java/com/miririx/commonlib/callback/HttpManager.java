/*
 * Lazily builds one OkHttpClient shared by all callers, with 30-second connect timeouts and
 * 60-second read and write timeouts.
 */
package com.miririx.commonlib.callback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 全局共用的 OkHttpClient
 */
public class HttpManager {

    private static volatile OkHttpClient client;

    public static OkHttpClient getClient() {
        // The volatile field lets this unlocked check see a fully built client, and the second
        // check inside the lock stops two threads from both building one.
        if (client == null) {
            synchronized (HttpManager.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }
}
