/*
 * Copies the fields of a WeChat SDK SendAuth.Resp into a plain object with getters, turning the
 * numeric errCode into a string.
 */
package com.miririx.baodai.model;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WxAuthResponse {
    private String errCode;
    private String code;
    private String state;
    private String lang;
    private String country;


    /**
     * resp must be non-null. errCode 0 becomes "0", while code, state, lang and country are kept
     * as given, nulls included.
     */
    public WxAuthResponse(SendAuth.Resp resp) {
        errCode = resp.errCode + "";
        code = resp.code;
        state = resp.state;
        lang = resp.lang;
        country = resp.country;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getLang() {
        return lang;
    }

    public String getState() {
        return state;
    }
}
