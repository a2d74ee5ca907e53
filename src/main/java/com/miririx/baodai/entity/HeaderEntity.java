/*
 * Holds request header values: function and method pick the call, and userCode, timestamp, sign
 * and tokenIdx go with it. The class only stores strings, so a caller must set timestamp and sign
 * before the header is used.
 */
package com.miririx.baodai.entity;

/**
 * 请求头：接口功能、方法及签名信息
 */

public class HeaderEntity extends BaseEntity {
    private String function;  //功能
    private String method;  //方法
    private String userCode;  //用户识别号
    private String timestamp;  //时间戳
    /**
     * Kept exactly as set; nothing here ties it to timestamp or userCode.
     */
    private String sign;  //签名
    private String tokenIdx;  //令牌索引

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTokenIdx() {
        return tokenIdx;
    }

    public void setTokenIdx(String tokenIdx) {
        this.tokenIdx = tokenIdx;
    }
}
