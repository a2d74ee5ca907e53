/*
 * Thin wrappers over android.util.Log at debug, info and error level. log(msg) uses the fixed tag,
 * and log, logTag and debug behave the same when given a tag.
 */
package com.miririx.commonlib.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "BaoDai";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
