/*
 * Version check request with the package name and a platform flag, both strings. MainActivity
 * passes null instead of an instance, so nothing fills these fields there.
 */
package com.miririx.baodai.entity;

/**
 * 版本检查请求
 */

public class VersionReqEntity extends BaseEntity {
    private String packageName;  //应用包名
    private String flag;  //平台标识，1 为 Android

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
