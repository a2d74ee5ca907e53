/*
 * Clears the stored user info or the app's cache and temp directories, and deletes a path
 * recursively, all through the library's FileUtils.
 */
package com.miririx.baodai.util;

import android.content.Context;

import com.blankj.utilcode.util.FileUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.BDApplication;
import com.miririx.baodai.helper.SpStore;

/**
 * 缓存清理
 */
public class CacheUtil {

    /**
     * 清除保存的用户信息（退出登录）
     */
    public static void clearUserCache() {
        // Saving null is how the stored user record gets cleared.
        SpStore.saveUserInfo(null);
    }

    /**
     * 清除应用缓存文件：内部及外部缓存目录、临时目录
     */
    public static void clear() {
        Context context = BDApplication.getInstance();
        if (context != null) {
            FileUtils.deleteAllInDir(context.getCacheDir());
            FileUtils.deleteAllInDir(context.getExternalCacheDir());
        }
        // The temp directory is cleared even when no application instance is available.
        FileUtils.deleteAllInDir(AppConfig.TEMP_DIR);
    }

    /**
     * 删除文件或目录（含其下全部内容）
     */
    public static boolean deleteRecursive(String path) {
        return FileUtils.delete(path);
    }
}
