/*
 * Stand-in for the Yunmai bank-card engine's camera helper
 * (com.yunmai.cc.bank.card.controler.CameraManager). It is NOT the vendor's library: it drives
 * Android's android.hardware.Camera directly, with only the members BankCameraActivity calls.
 * Preview frames are posted to the screen's handler as message 200 with the NV21 bytes as obj.
 */
package com.yunmai.cc.bank.card.controler;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraManager {
    private static final String TAG = "CameraManager";
    /** 200：一帧预览数据 */
    private static final int MSG_FRAME = 200;
    /** 预览尺寸上限 */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;

    private final Context context;
    private final Handler handler;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            handler.obtainMessage(MSG_FRAME, data).sendToTarget();
        }
    };

    public CameraManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public synchronized void openCamera() {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no camera");
            }
        }
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean cameraOpened() {
        return camera != null;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e(TAG, "setPreviewDisplay", e);
        }
    }

    /**
     * 开始预览
     */
    public void initDisplay() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void setCameraFlashModel(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * 打开补光：支持常亮（torch）时用常亮，否则用闪光灯常开（on）
     */
    public boolean openFlashlight() {
        return switchFlash(Camera.Parameters.FLASH_MODE_TORCH) || switchFlash(Camera.Parameters.FLASH_MODE_ON);
    }

    public boolean closeFlashlight() {
        return switchFlash(Camera.Parameters.FLASH_MODE_OFF);
    }

    private boolean switchFlash(String mode) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && !modes.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "flash", e);
            return false;
        }
    }

    /**
     * 选不超过 1280x720 的最大预览尺寸，宽高为 0 表示相机没有可用的预览
     */
    public void setPreviewSize() {
        previewWidth = 0;
        previewHeight = 0;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width <= MAX_PREVIEW_WIDTH && size.height <= MAX_PREVIEW_HEIGHT
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        if (best == null) {
            best = parameters.getPreviewSize();
        }
        if (best == null) {
            return;
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        previewWidth = best.width;
        previewHeight = best.height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * 把屏幕上（预览画面按比例缩放后）的取景框换算到预览帧的坐标，并限制在帧内
     */
    public Rect getViewfinder(Rect finder) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        float scale = Math.min(screenWidth / (float) previewWidth, screenHeight / (float) previewHeight);
        Rect rect = new Rect((int) (finder.left / scale), (int) (finder.top / scale),
                (int) (finder.right / scale), (int) (finder.bottom / scale));
        rect.left = Math.max(0, rect.left);
        rect.top = Math.max(0, rect.top);
        rect.right = Math.min(previewWidth, rect.right);
        rect.bottom = Math.min(previewHeight, rect.bottom);
        return rect;
    }

    public void autoFoucs() {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(null);
        } catch (Exception e) {
            Log.e(TAG, "autoFocus", e);
        }
    }

    /**
     * 对焦后取一帧预览数据
     */
    public void autoFocusAndPreviewCallback() {
        if (camera == null) {
            return;
        }
        try {
            camera.setOneShotPreviewCallback(previewCallback);
            camera.autoFocus(null);
        } catch (Exception e) {
            Log.e(TAG, "autoFocusAndPreviewCallback", e);
        }
    }
}
