/*
 * Passes messages straight to android.util.Log at debug, info or error level with the caller's
 * tag. Unlike LogUtils, it does not convert the message first.
 */
package www.videt.test.utils;

import android.util.Log;

/**
 * 录制模块的日志输出
 */
public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
