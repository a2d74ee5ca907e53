/*
 * Receives the outcome of the camera and storage request started by
 * WebFragment.requestPermissionAndPick. When permission is granted, it shows a two-item
 * photo-source dialog whose taps go to PickerClickListener. When permission is denied for request
 * 500, it shows an explanation. The fragment, the page's bridge callback and the message are kept
 * in fields so the listener can pass them on.
 */
package com.miririx.baodai.fragment;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.miririx.commonlib.widget.CommonDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import newtouch.jsbridge.CallBackFunction;

class PickerPermissionCallback implements PermissionListener {
    final WebFragment fragment;
    final CallBackFunction bridgeCallback;
    /**
     * Becomes the action of the OCR camera intent, so OcrCameraActivity receives the page's
     * OCRMessage text; it is empty when the page sent none.
     */
    final String action;

    PickerPermissionCallback(WebFragment fragment, CallBackFunction callback, String action) {
        this.fragment = fragment;
        this.bridgeCallback = callback;
        this.action = action;
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        // Cancels any dialog still open from an earlier request so that only one picker shows. The
        // same field is replaced by WebFragment.showAvatarDialog.
        if (fragment.avatarDialog != null) {
            fragment.avatarDialog.cancel();
            fragment.avatarDialog = null;
        }
        String[] titles = new String[]{"拍照", "选择本地图片"};
        // The -1 means no item starts checked, so the first tap on either item reaches the
        // listener.
        fragment.avatarDialog = new AlertDialog.Builder(fragment.getActivity()).setTitle("上传照片")
                .setSingleChoiceItems(titles, -1,
                        new PickerClickListener(this)).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                }).show();
    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        // Only denials for request 500, the code requestPermissionAndPick always uses, produce the
        // explanation dialog.
        if (requestCode == 500) {
            CommonDialog.Builder builder = new CommonDialog.Builder(fragment.getActivity());
            builder.setTitle("提示");
            builder.setMessage("更换头像需要调用您的摄像头和操作文件存储，请到设置里面添加对应的权限");
            builder.setPositiveButton("确定", null);
            builder.create().show();
        }
    }
}
