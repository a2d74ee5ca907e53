/*
 * Keeps the application context in a static field for code that has no context at hand, and
 * initialises the utility library at startup.
 */
package com.miririx.commonlib.base;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * Application基类：保存全局 Context，初始化工具库
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Utils.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
