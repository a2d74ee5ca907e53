/*
 * Persists user and device settings in two SharedPreferences files through SPUtils. The user file
 * holds one UserInfoEntity as JSON, and the device file holds the version name and the ad fields.
 * Single-field setters such as saveToken read the whole entity, change one field and write it all
 * back. So they always leave a stored record, even when none existed before.
 */
package com.miririx.baodai.helper;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.miririx.baodai.entity.UserInfoEntity;

import com.google.gson.Gson;

public class SpStore {

    /*
     * 需要缓存的数据，请严格按照模块定义文件名， 优先使用SPUtils封装的接口
     * */
    private static final String USER_NAME = "CCIC-BD-USER";
    private static final String USER_INFO_KEY = "userInfo";

    private static final String DEVICE_NAME = "CCIC-BD-DEVICE";
    public static final String SP_VERSION_NAME = "SP_VERSION_NAME";
    private static final String SP_AD_URL = "bxmxadurl";
    private static final String SP_AD_BACK = "bxmxadback";
    private static final String SP_AD_NAME = "bxmxadname";
    private static final String SP_AD_SWITCH = "bxmxadshow";


    /** 保存用户信息 */
    public static void saveUserInfo(UserInfoEntity userInfo) {
        // Null stores an empty string, which getUserInfo reads back as a fresh empty
        // UserInfoEntity rather than null.
        if (userInfo == null) {
            getUserStore().put(USER_INFO_KEY, "");
        } else {
            getUserStore().put(USER_INFO_KEY, new Gson().toJson(userInfo));
        }
    }

    public static void saveAdUrl(String url) {
        getDeviceStore().put(SP_AD_URL, url);
    }

    public static void saveVersionName(String versionName) {
        getDeviceStore().put(SP_VERSION_NAME, versionName);
    }

    public static void saveBiologyStatus(String status) {
        // Works even with no saved user, because getUserInfo then returns a new entity; the stored
        // record afterwards holds only this field.
        UserInfoEntity info = getUserInfo();
        info.setBiologyStatus(status);
        saveUserInfo(info);
    }

    private static SPUtils getDeviceStore() {
        return SPUtils.getInstance(DEVICE_NAME);
    }

    public static void saveToken(String token) {
        UserInfoEntity info = getUserInfo();
        info.setToken(token);
        saveUserInfo(info);
    }

    private static SPUtils getUserStore() {
        return SPUtils.getInstance(USER_NAME);
    }

    public static String getVersionName() {
        return getDeviceStore().getString(SP_VERSION_NAME, "");
    }

    public static String getAdUrl() {
        return getDeviceStore().getString(SP_AD_URL, "");
    }

    public static String getAdBack() {
        return getDeviceStore().getString(SP_AD_BACK, "");
    }

    public static void saveSignStatus(String status) {
        UserInfoEntity info = getUserInfo();
        info.setSignStatus(status);
        saveUserInfo(info);
    }

    public static void saveAdName(String name) {
        getDeviceStore().put(SP_AD_NAME, name);
    }

    public static String getAdName() {
        return getDeviceStore().getString(SP_AD_NAME, "");
    }

    /**
     * Returns false when saveAdShow has never been called.
     */
    public static boolean isAdShow() {
        return getDeviceStore().getBoolean(SP_AD_SWITCH, false);
    }

    /** 获取用户信息 */
    public static UserInfoEntity getUserInfo() {
        // Never returns null: a missing or empty entry gives a new UserInfoEntity.
        String userJson = getUserStore().getString(USER_INFO_KEY);
        if (!TextUtils.isEmpty(userJson)) { //有用户，读取数据
            return new Gson().fromJson(userJson, UserInfoEntity.class);
        } else {
            return new UserInfoEntity();
        }
    }

    public static void saveAdBack(int backTime) {
        // Stored as a string, so 5 becomes "5", matching the String that getAdBack returns.
        getDeviceStore().put(SP_AD_BACK, "" + backTime);
    }

    public static void saveAdShow(boolean isShow) {
        getDeviceStore().put(SP_AD_SWITCH, isShow);
    }
}
