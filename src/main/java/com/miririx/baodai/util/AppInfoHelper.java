/*
 * Collects small app-wide helpers: masking a user code for display, hashing a string into a
 * lowercase SHA-256 hex key, reading this package's version through one shared lookup that gives
 * null on failure, and cutting a file name out of a URL.
 */
package com.miririx.baodai.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.EncryptUtils;

/**
 * 应用信息及常用字符串处理
 */
public class AppInfoHelper {

    /**
     * 用户识别号脱敏显示：保留前 3 位和后 4 位，中间以 **** 代替，例如 13812345678 -> 138****5678
     */
    public static String formatUserCode(String userCode) {
        if (TextUtils.isEmpty(userCode)) {
            return "";
        }
        // Codes of 7 characters or fewer come back unmasked, because keeping 3 leading and 4
        // trailing characters would leave nothing to hide; an 8-character "12345678" becomes
        // "123****5678".
        if (userCode.length() <= 7) {
            return userCode;
        }
        return userCode.substring(0, 3) + "****" + userCode.substring(userCode.length() - 4);
    }

    /**
     * 生成校验值：字符串 SHA-256 的小写十六进制
     */
    public static String generateKey(String source) {
        // Lowercased so that callers get one hex case, whatever case the library emits.
        return EncryptUtils.encryptSHA256ToString(source).toLowerCase();
    }

    /**
     * 版本号（versionCode）
     */
    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 版本名称（versionName）
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 地址中的文件名（最后一个 / 之后，不含查询参数），例如 http://h/v/a.mp4?x=1 -> a.mp4
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // The query is cut before the fragment. When lastIndexOf('/') returns -1, the whole path
        // is kept. The name is then percent-decoded, so "a%20b.mp4" gives "a b.mp4", and a path
        // ending in "/" gives "".
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return Uri.decode(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * A NameNotFoundException gives null here, which the two version getters turn into 0 and "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
