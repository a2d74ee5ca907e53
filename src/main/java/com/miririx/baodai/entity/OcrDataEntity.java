/*
 * Holds one shared Bitmap for the whole process. getData returns what setData last stored and is
 * null before the first set.
 */
package com.miririx.baodai.entity;

import android.graphics.Bitmap;

/**
 * 身份证识别数据
 *
 */

public class OcrDataEntity {

    private static final OcrDataEntity holder = new OcrDataEntity();
    private Bitmap data;

    public static OcrDataEntity getInstance() {
        return holder;
    }
    public Bitmap getData() {
        return data;
    }

    public void setData(Bitmap data) {
        this.data = Bitmap.createBitmap(data);
    }

}
