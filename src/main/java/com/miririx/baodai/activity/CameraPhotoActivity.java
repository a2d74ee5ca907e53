/*
 * Base for activities that take one photo with the system camera. takePhoto makes a cache file
 * named by the prefix and the current milliseconds and gives the camera app a URI for it: a
 * FileProvider content URI on Android 7 and later, a plain file URI before that. onActivityResult
 * then decodes that file with a 1280 argument, rotates it by the EXIF degree and passes the bitmap
 * to the subclass's onPhotoTaken. photoFile links the two steps, and it is kept in the saved
 * instance state so a recreated activity can still read the result.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.util.BitmapUtil;
import com.miririx.commonlib.util.ToastUtils2;

import java.io.File;

/**
 * 调系统相机拍一张照片的页面（OCR拍照、水印相机）：照片先写到缓存文件，拍好后按 EXIF 转正、
 * 最长边不超过 1280，交给 onPhotoTaken
 */
public abstract class CameraPhotoActivity extends BaseActivity {

    private static final int REQUEST_CAMERA = 3001;
    /**
     * Set by takePhoto before the camera starts and read when the result arrives. While it is
     * null, any result is treated as a cancel.
     */
    protected File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the path written in onSaveInstanceState, so a result delivered after recreation
        // still finds the file.
        if (savedInstanceState != null && savedInstanceState.getString("photoPath") != null) {
            photoFile = new File(savedInstanceState.getString("photoPath"));
        }
    }

    protected void takePhoto(String prefix) {
        photoFile = new File(getCacheDir(), prefix + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the camera app write to the content URI. setFlags replaces any flags already on
            // the intent.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.miririx.baodai.fileprovider", photoFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    protected abstract void onPhotoTaken(Bitmap photo);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // A cancelled capture, or a result with no known file, only shows a toast, and
        // onPhotoTaken is not called.
        if (resultCode != Activity.RESULT_OK || photoFile == null) {
            ToastUtils2.show("拍照取消");
            return;
        }
        String path = photoFile.getAbsolutePath();
        Bitmap photo = BitmapUtil.rotateBitmap(BitmapUtil.decodeOriginBitmap(path, 1280), BitmapUtil.readPictureDegree(path));
        // A null bitmap from the decode and rotate chain is reported as a failed capture.
        if (photo == null) {
            ToastUtils2.show("拍照失败");
            return;
        }
        onPhotoTaken(photo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoPath", photoFile.getAbsolutePath());
        }
    }
}
