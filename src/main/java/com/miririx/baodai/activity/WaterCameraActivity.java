/*
 * Watermark camera. It takes a photo through CameraPhotoActivity and stamps the plate code from
 * the intent type and the current time on a dark band at the bottom. onPhotoTaken draws on a copy
 * and writes it as JPEG 90 into IMG_DIR. It then deletes the cache file, asks the media scanner to
 * index the new file, and shows the result. Without a plate code the screen closes at start.
 */
package com.miririx.baodai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.R;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 水印相机：车牌号（Intent 的 type）和拍摄时间写在照片底部，存到 IMG_DIR 并通知相册
 */
public class WaterCameraActivity extends CameraPhotoActivity implements View.OnClickListener {

    /**
     * Read once in initData and stamped on every photo taken while the screen is open.
     */
    private String carCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_water_camera;
    }

    @Override
    public void initData() {
        // The intent's type field carries the plate text here, not a MIME type.
        carCode = getIntent().getType();
        if (TextUtils.isEmpty(carCode)) {
            ToastUtils2.show("车牌号为空，无法拍照");
            finish();
            return;
        }
        TextView carCodeView = findViewById(R.id.tv_car_code);
        carCodeView.setText(carCode);
    }

    @Override
    public void initListener() {
        findViewById(R.id.btn_water_take).setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.btn_water_take) {
            takePhoto("water_");
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onPhotoTaken(Bitmap photo) {
        // The time is taken when the result is handled, not from the photo, and Locale.CHINA fixes
        // how it is formatted.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        Bitmap marked = drawWatermark(photo, carCode, time);
        File target = new File(AppConfig.IMG_DIR, "water_" + System.currentTimeMillis() + ".jpg");
        // Creates IMG_DIR when missing. On failure, nothing is written and the cache photo stays.
        if (!FileUtils.createOrExistsDir(AppConfig.IMG_DIR)) {
            ToastUtils2.show("保存失败");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            marked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils2.show("保存失败");
            return;
        }
        // The cache file is deleted only after saving succeeds; after a save error it remains in
        // the cache directory.
        photoFile.delete();
        // Asks the media scanner to index the new file so it shows up in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
        ImageView imageView = findViewById(R.id.iv_water_photo);
        imageView.setImageBitmap(marked);
        ToastUtils2.show("照片已保存：" + target.getAbsolutePath());
    }

    /**
     * 底部半透明黑条上用白字写车牌号和时间
     */
    private Bitmap drawWatermark(Bitmap photo, String code, String time) {
        Bitmap marked = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(marked);
        int width = marked.getWidth();
        int height = marked.getHeight();
        // Example for width 1280: textSize 64 and padding 32, so the band is 64*2+32*3=224 px
        // tall. The two baselines are 96 and 192 px below its top. Widths under 240 px use the 12
        // px floor.
        float textSize = Math.max(12, width / 20f);
        float padding = textSize / 2;
        float bandTop = height - textSize * 2 - padding * 3;
        Paint bandPaint = new Paint();
        // Black at alpha 160 of 255, so the photo still shows through the band.
        bandPaint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, bandTop, width, height, bandPaint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        // drawText places y at the baseline, so each line's glyphs rise about textSize above the y
        // given.
        canvas.drawText(code, padding, bandTop + padding + textSize, textPaint);
        canvas.drawText(time, padding, bandTop + padding * 2 + textSize * 2, textPaint);
        return marked;
    }
}
