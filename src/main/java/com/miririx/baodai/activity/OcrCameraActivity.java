/*
 * Camera screen for OCR. It shows the intent's action string as a prompt, or a default text when
 * that is empty, and its take button calls takePhoto with "ocr_". onPhotoTaken puts the bitmap in
 * the OcrDataEntity singleton, deletes the cache file and finishes with RESULT_OK but no data, so
 * the caller must read the photo from that singleton.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miririx.baodai.R;
import com.miririx.baodai.entity.OcrDataEntity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * OCR拍照：显示页面传来的提示（Intent 的 action），调相机拍照，照片放进 OcrDataEntity 后返回 RESULT_OK
 */
public class OcrCameraActivity extends CameraPhotoActivity implements View.OnClickListener {

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocr_camera;
    }

    @Override
    public void initData() {
        // The action field carries display text here, not an intent action.
        String message = getIntent().getAction();
        TextView messageView = findViewById(R.id.tv_ocr_message);
        messageView.setText(TextUtils.isEmpty(message) ? "请将证件放在取景范围内拍照" : message);
    }

    @Override
    public void initListener() {
        findViewById(R.id.btn_ocr_take).setOnClickListener(this);
        findViewById(R.id.btn_ocr_cancel).setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ocr_take) {
            takePhoto("ocr_");
        } else if (v.getId() == R.id.btn_ocr_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onPhotoTaken(Bitmap photo) {
        OcrDataEntity.getInstance().setData(photo);
        // The bitmap is already in memory, so the cache file is no longer needed; the result of
        // delete is ignored.
        photoFile.delete();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
