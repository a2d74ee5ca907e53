/*
 * Version check reply, which MainActivity parses with Gson and hands to AppUpdater. Keys missing
 * from the reply leave their fields null.
 */
package com.miririx.baodai.entity;

/**
 * 版本检查结果
 */

public class VersionResEntity extends BaseEntity {
    /**
     * A versionCode held as a string, so any numeric comparison must parse it first.
     */
    private String version;  //远程版本号（versionCode）
    private String updateMess;  //更新说明
    private String downloadUrl;  //安装包地址
    private String type;  //更新类型，1 为强制更新

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdateMess() {
        return updateMess;
    }

    public void setUpdateMess(String updateMess) {
        this.updateMess = updateMess;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
