/*
 * A SurfaceView for the camera preview that keeps the screen on while its surface is shown.
 */
package www.videt.test.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 摄像头预览画面
 */
public class CameraSurfaceView extends SurfaceView {

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().setKeepScreenOn(true);
    }
}
