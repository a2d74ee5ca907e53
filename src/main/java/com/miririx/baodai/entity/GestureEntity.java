/*
 * Holds the payload for a gesture password setting. As a BaseEntity it fits the data slot of
 * RequestEntity, and Gson sends each field under its own name, so renaming a field changes the
 * JSON key.
 */
package com.miririx.baodai.entity;

public class GestureEntity extends BaseEntity {
    private String userCode; //用户识别号
    private String signPwd; //手势密码
    private String signSetStatus; //手势密码设置状态
    private String signStatus; //登录/签名方式

    public String getSignPwd() {
        return signPwd;
    }

    public String getSignSetStatus() {
        return signSetStatus;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setSignPwd(String signPwd) {
        this.signPwd = signPwd;
    }

    public void setSignSetStatus(String signSetStatus) {
        this.signSetStatus = signSetStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
