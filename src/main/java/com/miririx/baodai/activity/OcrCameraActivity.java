package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.entity.OcrDataEntity;
import com.miririx.baodai.util.BitmapUtil;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;

/**
 * OCR拍照：显示页面传来的提示（Intent 的 action），调相机拍照，照片放进 OcrDataEntity 后返回 RESULT_OK
 */
public class OcrCameraActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CAMERA = 3001;
    private File photoFile;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocr_camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("photoPath") != null) {
            photoFile = new File(savedInstanceState.getString("photoPath"));
        }
    }

    @Override
    public void initData() {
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
            takePhoto();
        } else if (v.getId() == R.id.btn_ocr_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void takePhoto() {
        photoFile = new File(getCacheDir(), "ocr_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.miririx.baodai.fileprovider", photoFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || photoFile == null) {
            ToastUtils2.show("拍照取消");
            return;
        }
        String path = photoFile.getAbsolutePath();
        Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapUtil.decodeOriginBitmap(path, 1280), BitmapUtil.readPictureDegree(path));
        if (bitmap == null) {
            ToastUtils2.show("拍照失败");
            return;
        }
        OcrDataEntity.getInstance().setData(bitmap);
        photoFile.delete();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoPath", photoFile.getAbsolutePath());
        }
    }
}
