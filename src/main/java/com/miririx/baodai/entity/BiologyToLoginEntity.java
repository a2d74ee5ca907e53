/*
 * Holds the fingerprint login request's user UUID, timestamp and key as plain strings. Nothing is
 * checked or derived here.
 */
package com.miririx.baodai.entity;

/**
 * 指纹登录请求
 */

public class BiologyToLoginEntity extends BaseEntity {
    private String userUuid;  //用户UUID
    private String timeStamp;  //时间戳
    /**
     * Stored as given by the caller and never computed from the other two fields.
     */
    private String key;  //校验值

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
