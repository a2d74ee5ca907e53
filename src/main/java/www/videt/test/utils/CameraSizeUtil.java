/*
 * Lists the recording sizes a camera supports and orders sizes by pixel area, smallest first.
 */
package www.videt.test.utils;

import android.hardware.Camera;

import java.util.Comparator;
import java.util.List;

/**
 * 摄像头录像尺寸
 */
public class CameraSizeUtil {

    /** 摄像头支持的录像尺寸；不单独提供录像尺寸的设备用预览尺寸 */
    public static List<Camera.Size> getSupportedSizes(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        // getSupportedVideoSizes returns null on devices whose video sizes equal their preview
        // sizes, hence the fallback.
        if (sizes == null) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        return sizes;
    }

    /** 按像素面积从小到大排序 */
    public static class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // Areas are compared, so 640×480 = 307200 comes before 1280×720 = 921600.
            // Integer.compare avoids the overflow a subtraction could cause.
            return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
        }
    }
}
