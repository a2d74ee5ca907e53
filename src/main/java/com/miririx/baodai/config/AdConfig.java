/*
 * Read-only access to the ad settings that MainActivity saves after fetching them. Every call
 * reads SpStore again, and nothing is cached here.
 */
package com.miririx.baodai.config;

import com.miririx.baodai.helper.SpStore;

/**
 * 开屏广告配置（保存在 SpStore）
 */
public class AdConfig {

    /**
     * 广告图片文件名（位于 AppPaths.BASE_PATH）
     */
    public static String getAdImageName() {
        return SpStore.getAdName();
    }

    /**
     * 点击广告打开的地址
     */
    public static String getAdUrl() {
        return SpStore.getAdUrl();
    }

    /**
     * 广告页面类型（WebActivity 的 type，"1" 显示标题栏）
     */
    public static String getAdType() {
        // Comes from the "adBack" value that MainActivity stores with saveAdBack.
        return SpStore.getAdBack();
    }
}
