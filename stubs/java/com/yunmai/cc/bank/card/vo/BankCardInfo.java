/*
 * Stand-in for the Yunmai bank-card engine's result type (com.yunmai.cc.bank.card.vo.BankCardInfo).
 * It is NOT the vendor's library: the real engine is not served, so this plain class carries the
 * number the stand-in OcrManager read from a preview frame, with only the members the app calls.
 */
package com.yunmai.cc.bank.card.vo;

import java.io.Serializable;

public class BankCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String num;

    public BankCardInfo(String num) {
        this.num = num;
    }

    /**
     * 银行卡号（只含数字）
     */
    public String getNum() {
        return num;
    }
}
