/*
 * Carries the name and ID number for the verification step query as plain strings, with no format
 * checks on either.
 */
package com.miririx.baodai.entity;

/**
 * 认证步骤查询请求
 */

public class CheckIdCardEntity extends BaseEntity {
    private String idCardName;  //姓名
    private String idCardNo;  //身份证号

    public String getIdCardName() {
        return idCardName;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }
}
