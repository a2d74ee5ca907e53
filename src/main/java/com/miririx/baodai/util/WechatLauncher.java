/*
 * Starts WeChat through its launcher intent, or shows a toast when none is found.
 */
package com.miririx.baodai.util;

import android.app.Activity;
import android.content.Intent;

import com.miririx.commonlib.util.ToastUtils2;

/**
 * 打开微信
 */
public class WechatLauncher {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static void launch(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        // Null means the package manager found no launch activity for the package, which is
        // treated as WeChat not being installed.
        if (intent == null) {
            ToastUtils2.show("您还没有安装微信，请先安装微信客户端");
            return;
        }
        activity.startActivity(intent);
    }
}
