package com.miririx.baodai;

import android.os.Environment;

/**
 * 文件存放路径
 */
public class AppPaths {
    /**
     * 开屏广告图片下载目录（以 / 结尾，直接拼接文件名）
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baodai/ad/";
}
