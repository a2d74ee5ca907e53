/*
 * Request for setting or turning off the gesture password. userUuid and signPwd arrive already
 * encrypted, and signStatus picks the action. No encryption, check or default happens here; every
 * value is stored as given.
 */
package com.miririx.baodai.entity;

/**
 * 手势密码设置/关闭请求
 */

public class LockToLoginEntity extends BaseEntity {
    private String userUuid;  //用户UUID（加密）
    private String timeStamp;  //时间戳
    private String key;  //校验值
    private String signPwd;  //手势密码（加密）
    /**
     * The same "0" as UserInfoEntity.signStatus, the value MainActivity checks to open gesture
     * login.
     */
    private String signStatus;  //0 设置，1 关闭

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

    public String getSignPwd() {
        return signPwd;
    }

    public void setSignPwd(String signPwd) {
        this.signPwd = signPwd;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }
}
