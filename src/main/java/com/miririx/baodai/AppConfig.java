/*
 * Holds the local storage folders and the server addresses. The folders sit under the external
 * storage root. Every URL is built from getServerHost, so setting the baodai.server system
 * property moves all of them together.
 */
package com.miririx.baodai;

import android.os.Environment;

/**
 * 配置类
 */

public class AppConfig {
  public static final String TEMP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baodai/temp/";
  public static final String VIDEO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baodai/videos/";
  public static final String APK_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baodai/apk/";
  public static final String IMG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baodai/img/";

  /**
   * These are computed once at class load, so a later change to the property does not affect them,
   * unlike getBdMobileUrl, which reads it on each call.
   */
  public static final String HOME_URL = getHomeUrl();
  public static final String LOGIN_URL = getLoginUrl();

  public static String getBdMobileUrl() {
    return getServerHost() + "bdmobile/";
  }

  public static String getServerHost() {
    //正式地址，可由系统属性 baodai.server 指向其它服务器
    return System.getProperty("baodai.server", "https://app.example/");
  }

  private static String getHomeUrl() {
    return getServerHost() + "bdmobilevue/#/home";
  }

  private static String getLoginUrl() {
    //正式地址
    return getServerHost() + "bdmobilevue/#/loginMain/login";
  }
}
