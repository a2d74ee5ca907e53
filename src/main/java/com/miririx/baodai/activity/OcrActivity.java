/*
 * Crops an ID-card-shaped area from the image named by the "path" extra. initData decodes the
 * image with a 1280 argument, rotates it by its EXIF degree, and gets a centred frame from
 * getCropRect. It then shows a copy with the frame drawn in green. crop cuts the same frame from
 * the unmarked source, writes it to the cache as JPEG at quality 90, and returns the path in
 * "ocrPath" with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.util.BitmapUtil;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 证件图片裁剪：读取 Intent 中 path 的图片，按证件比例（1.58:1）取居中的框，
 * 确定后把框内图片存成文件，路径放在 ocrPath 返回；取消时不返回数据
 */
public class OcrActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 证件宽高比
     */
    private static final float CARD_RATIO = 1.58f;
    /**
     * 裁剪框占图片的比例
     */
    private static final float FRAME_PERCENT = 0.9f;

    /**
     * The rotated, unmarked image; only the preview copy carries the green outline, so the crop
     * never includes it.
     */
    private Bitmap source;
    private Rect cropRect;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocr;
    }

    @Override
    public void initData() {
        String path = getIntent().getStringExtra("path");
        // A missing extra and an unreadable image both end in a toast and finish without
        // setResult, so the caller gets RESULT_CANCELED.
        if (path != null) {
            source = BitmapUtil.rotateBitmap(BitmapUtil.decodeOriginBitmap(path, 1280), BitmapUtil.readPictureDegree(path));
        }
        if (source == null) {
            ToastUtils2.show("图片读取失败");
            finish();
            return;
        }
        cropRect = getCropRect(source.getWidth(), source.getHeight());
        // The copy is mutable because Canvas needs a mutable bitmap, and drawing on source itself
        // would put the outline into the crop.
        Bitmap preview = source.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke scales with width: 1280 px gives 6 px, and any width under 600 px gives the 2
        // px minimum.
        paint.setStrokeWidth(Math.max(2, source.getWidth() / 200));
        new Canvas(preview).drawRect(cropRect, paint);
        ImageView imageView = findViewById(R.id.iv_ocr_image);
        imageView.setImageBitmap(preview);
    }

    @Override
    public void initListener() {
        findViewById(R.id.btn_ocr_confirm).setOnClickListener(this);
        findViewById(R.id.btn_ocr_cancel).setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ocr_confirm) {
            crop();
        } else if (v.getId() == R.id.btn_ocr_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // The click is tracked for every view, whichever branch ran.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 居中的证件框：宽取图片宽的 90%，放不下时按图片高的 90% 计算
     */
    static Rect getCropRect(int width, int height) {
        // The result depends only on the two sizes. Example: 1000x800 gives frameWidth 900 and
        // frameHeight round(569.6)=570, which is within 720, so the rect is (50,115,950,685). With
        // 1280x600, 1152 wide would need 729 high, which is over 540, so the frame becomes 540
        // high and round(853.2)=853 wide, at left 213 and top 30.
        int frameWidth = Math.round(width * FRAME_PERCENT);
        int frameHeight = Math.round(frameWidth / CARD_RATIO);
        if (frameHeight > height * FRAME_PERCENT) {
            frameHeight = Math.round(height * FRAME_PERCENT);
            frameWidth = Math.round(frameHeight * CARD_RATIO);
        }
        // Integer division rounds the margin down, so an odd leftover pixel goes to the right or
        // bottom side.
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    private void crop() {
        Bitmap cropped = Bitmap.createBitmap(source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        File file = new File(getCacheDir(), "ocr_crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write failure no result is set and the screen stays open, so the user can try
            // again or cancel.
            e.printStackTrace();
            ToastUtils2.show("裁剪失败");
            return;
        }
        Intent data = new Intent();
        data.putExtra("ocrPath", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
