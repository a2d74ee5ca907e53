/*
 * Result of the video verification call. success is a string, so callers compare it to "1" rather
 * than test a boolean.
 */
package com.miririx.baodai.entity;

/**
 * 视频认证结果
 */

public class ImgEntity extends BaseEntity {
    private String success;  //1 成功，其它失败

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
