/*
 * Hands every face-detection result to the handler unchanged, including empty arrays, so the
 * handler's looper thread decides what to show. The context argument is not kept.
 */
package www.videt.test.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * 摄像头人脸检测结果转交给界面线程（消息 0，obj 为人脸数组）
 */
public class FaceDetectListener implements Camera.FaceDetectionListener {
    private final Handler handler;

    public FaceDetectListener(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.obtainMessage(0, faces).sendToTarget();
    }
}
