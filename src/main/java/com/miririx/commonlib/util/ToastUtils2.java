/*
 * Shows a short toast with the application context from any thread, and posts to the main thread
 * when called from another one.
 */
package com.miririx.commonlib.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.miririx.commonlib.base.BaseApplication;

/**
 * Toast工具，可在任意线程调用
 */
public class ToastUtils2 {

    /**
     * Bound to the main looper once, when the class is loaded.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        // Nothing is shown for empty or null text, or before BaseApplication.onCreate has stored
        // the context.
        if (TextUtils.isEmpty(msg) || BaseApplication.getContext() == null) {
            return;
        }
        // On the main thread the toast is shown at once, without a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
