/*
 * The logged-in user's record as SpStore keeps it. MainActivity checks token to decide whether any
 * quick login is needed, then biologyStatus and signStatus to pick fingerprint or gesture. Both
 * statuses are strings compared to "0" by equality, so null or any other value counts as off.
 */
package com.miririx.baodai.entity;

/**
 * 登录用户信息（SpStore 以 JSON 保存）
 */

public class UserInfoEntity extends BaseEntity {
    private String userCode;  //用户识别号
    private String userUuid;  //用户UUID
    /**
     * MainActivity treats a null or empty token as logged out, and then opens no quick login
     * screen.
     */
    private String token;  //令牌
    private String tokenIdx;  //令牌索引
    /**
     * After a quick login, MainActivity sends the web page the token and sessionId returned by the
     * login screen, not these stored values.
     */
    private String sessionId;  //会话ID
    private String mobile;  //手机号
    private String agencyCode;  //机构代码
    private String signStatus;  //手势密码状态，0 为开启
    /**
     * MainActivity checks this before signStatus, so fingerprint wins when both are on.
     */
    private String biologyStatus;  //指纹登录状态，0 为开启

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenIdx() {
        return tokenIdx;
    }

    public void setTokenIdx(String tokenIdx) {
        this.tokenIdx = tokenIdx;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAgencyCode() {
        return agencyCode;
    }

    public void setAgencyCode(String agencyCode) {
        this.agencyCode = agencyCode;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }

    public String getBiologyStatus() {
        return biologyStatus;
    }

    public void setBiologyStatus(String biologyStatus) {
        this.biologyStatus = biologyStatus;
    }
}
