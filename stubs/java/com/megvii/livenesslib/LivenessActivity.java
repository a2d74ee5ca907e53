// A stand-in for Megvii's liveness SDK (com.megvii.livenesslib.LivenessActivity), not the real
// library. It answers as the SDK does: RESULT_OK with "result" (JSON {"resultcode": <id of the
// result string>, "result": <that string>}), "delta" and "images" (a map whose "image_env" holds the
// JPEG bytes of the face frame). There is no face analysis: the outcome is set in a plain way,
// by the intent extra "liveness_result" or the system property megvii.liveness.result
// ("success", the default, or "timeout", "action_error", "failed"); the frame comes from the file
// named by the extra "liveness_image" or the property megvii.liveness.image, else from one preview
// frame of the front camera. Back answers RESULT_CANCELED.
package com.megvii.livenesslib;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class LivenessActivity extends Activity {
    public static final String EXTRA_RESULT = "liveness_result";
    public static final String EXTRA_IMAGE = "liveness_image";

    private Camera camera;
    private SurfaceTexture texture;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tip = new TextView(this);
        tip.setGravity(Gravity.CENTER);
        tip.setText("请正视屏幕，保持不动");
        setContentView(tip);

        String outcome = setting(EXTRA_RESULT, "megvii.liveness.result");
        if (outcome == null) {
            outcome = "success";
        }
        String imagePath = setting(EXTRA_IMAGE, "megvii.liveness.image");
        if (imagePath != null) {
            answer(outcome, readFile(imagePath));
        } else {
            captureFromCamera(outcome);
        }
    }

    private String setting(String extra, String property) {
        String value = getIntent().getStringExtra(extra);
        return value != null ? value : System.getProperty(property);
    }

    private byte[] readFile(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) break;
                off += n;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /** 打开前置摄像头，取一帧预览画面压成 JPEG */
    private void captureFromCamera(final String outcome) {
        try {
            int front = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i;
                    break;
                }
            }
            camera = Camera.open(front);
            texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    YuvImage yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuv.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
                    releaseCamera();
                    answer(outcome, out.toByteArray());
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            answer("failed", null);
        }
    }

    private void answer(String outcome, byte[] image) {
        if (answered) {
            return;
        }
        answered = true;
        if (image == null || image.length == 0) {
            outcome = "failed";
        }
        int resultCode = resultStringId(outcome);
        Intent data = new Intent();
        try {
            JSONObject result = new JSONObject();
            result.put("resultcode", resultCode);
            result.put("result", getString(resultCode));
            data.putExtra("result", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, byte[]> images = new HashMap<>();
        if (image != null) {
            images.put("image_env", image);
            images.put("image_best", image);
            data.putExtra("delta", delta(image));
        }
        data.putExtra("images", images);
        setResult(RESULT_OK, data);
        finish();
    }

    /** 结果文字在应用资源中的 id（SDK 资源并入应用后的名字） */
    private int resultStringId(String outcome) {
        String name;
        if ("success".equals(outcome)) {
            name = "verify_success";
        } else if ("timeout".equals(outcome)) {
            name = "liveness_detection_failed_timeout";
        } else if ("action_error".equals(outcome)) {
            name = "liveness_detection_failed_action_blend";
        } else {
            name = "liveness_detection_failed";
        }
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    /** 本次检测的数据摘要（SDK 的 delta 交由服务端核验） */
    private static String delta(byte[] image) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(image), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

    @Override
    public void onBackPressed() {
        releaseCamera();
        answered = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }
}
