/*
 * Stand-in for the Yunmai bank-card recognition engine (com.yunmai.cc.bank.card.controler.OcrManager).
 * It is NOT the vendor's library and does no real OCR. It lets BankCameraActivity run and reads the
 * card number from the frame it is given, by this simple, documented rule:
 *
 * - The frame is the camera's NV21 preview frame (previewWidth x previewHeight). Only its luminance
 *   (Y) plane, the first previewWidth * previewHeight bytes, is read.
 * - The scan line is the preview row cropRect.top (the line drawn inside the viewfinder), read from
 *   cropRect.left to cropRect.right.
 * - On that line a pixel with Y >= 200 is "paper"; darker pixels are "ink". Each run of ink pixels
 *   between paper is one digit, left to right. The digit is the run's mean Y divided by 20, rounded
 *   (so digit d is printed with grey level 20 * d: 0 = black, 9 = grey 180).
 * - 16 to 19 digits make a card number: the engine keeps it and posts message 201 (recognised) to the
 *   screen's handler. Any other count means no card in this frame, and nothing is posted, so the
 *   screen tries the next frame.
 */
package com.yunmai.cc.bank.card.controler;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.yunmai.cc.bank.card.vo.BankCardInfo;

public class OcrManager {
    private static final String TAG = "OcrManager";
    /** 201：识别成功 */
    private static final int MSG_RECOGNIZED = 201;
    private static final int PAPER = 200;
    private static final int LEVEL = 20;
    private static final int MIN_DIGITS = 16;
    private static final int MAX_DIGITS = 19;

    private Handler handler;
    private String cardNum;
    private boolean closed = false;

    public OcrManager(Handler handler, Context context) {
        this.handler = handler;
    }

    /**
     * 识别一帧预览数据
     */
    public void recognBC(byte[] data, int previewWidth, int previewHeight, Rect viewfinder, Rect crop) {
        if (closed || cardNum != null || data == null || crop == null
                || previewWidth <= 0 || previewHeight <= 0 || data.length < previewWidth * previewHeight) {
            return;
        }
        int y = Math.max(0, Math.min(previewHeight - 1, crop.top));
        int left = Math.max(0, crop.left);
        int right = Math.min(previewWidth, crop.right);
        StringBuilder digits = new StringBuilder();
        int runSum = 0;
        int runLen = 0;
        for (int x = left; x <= right; x++) {
            int luma = x < right ? data[y * previewWidth + x] & 0xff : PAPER;
            if (luma < PAPER) {
                runSum += luma;
                runLen++;
            } else if (runLen > 0) {
                digits.append(Math.min(9, Math.round(runSum / (float) runLen / LEVEL)));
                runSum = 0;
                runLen = 0;
            }
        }
        Log.d(TAG, "scan line " + y + " [" + left + "," + right + ") -> " + digits);
        if (digits.length() >= MIN_DIGITS && digits.length() <= MAX_DIGITS) {
            cardNum = digits.toString();
            handler.sendEmptyMessage(MSG_RECOGNIZED);
        }
    }

    /**
     * 取识别结果。path 是真引擎存卡面图片的位置，这个替身不存图片。
     */
    public BankCardInfo getResult(String path) {
        return cardNum == null ? null : new BankCardInfo(cardNum);
    }

    public void closeEngine() {
        closed = true;
        handler = null;
    }
}
