package com.miririx.baodai.util;

import android.content.Context;

import com.miririx.baodai.AppConfig;
import com.miririx.baodai.BDApplication;
import com.miririx.baodai.helper.SpStore;

import java.io.File;

/**
 * 缓存清理
 */
public class CacheUtil {

    /**
     * 清除保存的用户信息（退出登录）
     */
    public static void clearUserCache() {
        SpStore.saveUserInfo(null);
    }

    /**
     * 清除应用缓存文件：内部及外部缓存目录、临时目录
     */
    public static void clear() {
        Context context = BDApplication.getInstance();
        if (context != null) {
            deleteContents(context.getCacheDir());
            deleteContents(context.getExternalCacheDir());
        }
        deleteContents(new File(AppConfig.TEMP_DIR));
    }

    /**
     * 删除文件或目录（含其下全部内容）
     */
    public static boolean deleteRecursive(String path) {
        if (path == null) {
            return false;
        }
        return deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        if (!file.exists()) {
            return true;
        }
        deleteContents(file);
        return file.delete();
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            deleteRecursive(child);
        }
    }
}
