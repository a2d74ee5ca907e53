/*
 * Overlays detected faces on the camera preview. setFaces maps each camera-space face rectangle
 * into view pixels, and onDraw outlines it green when its centre lies inside the guide rectangle
 * and red otherwise. updateTip shows the tip view only while no face is inside. setFaces replaces
 * the face list on each call, and clearFaces empties it.
 */
package www.videt.test.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸框：把摄像头检测到的人脸画在预览上；人脸不在虚框（引导区域）内时显示提示
 */
public class FaceView extends View {
    private final Paint insidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outsidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final List<RectF> faceRects = new ArrayList<>();
    private RectF guideRect;
    private TextView tipView;

    public FaceView(Context context) {
        super(context);
        insidePaint.setStyle(Paint.Style.STROKE);
        insidePaint.setStrokeWidth(4);
        insidePaint.setColor(Color.GREEN);
        outsidePaint.setStyle(Paint.Style.STROKE);
        outsidePaint.setStrokeWidth(4);
        outsidePaint.setColor(Color.RED);
    }

    /** 引导虚框在屏幕上的区域 */
    public void setGuideRect(RectF rect) {
        // Only stored; the tip and the outlines use it from the next setFaces, clearFaces or
        // setTip call.
        guideRect = rect;
    }

    public void setTip(TextView tip) {
        tipView = tip;
        updateTip();
    }

    /**
     * @param faces        摄像头坐标系（-1000~1000）下的人脸
     * @param cameraFacing 前置摄像头的画面是镜像的
     */
    public void setFaces(Camera.Face[] faces, int cameraFacing) {
        faceRects.clear();
        // Null faces, or a view not yet laid out, leave the list empty, which shows the tip.
        if (faces != null && getWidth() > 0 && getHeight() > 0) {
            matrix.reset();
            // The front camera is mirrored first. Then the point is rotated 90° to portrait, the
            // 2000-unit range is scaled to the view, and the origin moves to the centre. In a
            // 1080×1920 view, a back-camera point (1000, 0) becomes (0, 1000), then (0, 960), then
            // (540, 1920).
            matrix.setScale(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
            matrix.postRotate(90);
            matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            for (Camera.Face face : faces) {
                RectF rect = new RectF(face.rect);
                // mapRect stores the bounding box of the rotated corners, so the result stays an
                // axis-aligned rectangle.
                matrix.mapRect(rect);
                faceRects.add(rect);
            }
        }
        updateTip();
        invalidate();
    }

    public void clearFaces() {
        faceRects.clear();
        updateTip();
        invalidate();
    }

    private boolean isInside(RectF face) {
        // Only the face centre is tested, and a missing or empty guide rectangle counts every face
        // as outside.
        return guideRect != null && !guideRect.isEmpty() && guideRect.contains(face.centerX(), face.centerY());
    }

    private void updateTip() {
        if (tipView == null) {
            return;
        }
        boolean inside = false;
        for (RectF face : faceRects) {
            if (isInside(face)) {
                inside = true;
                break;
            }
        }
        // INVISIBLE keeps the tip's layout space, so surrounding views do not shift when it
        // toggles.
        tipView.setVisibility(inside ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (RectF face : faceRects) {
            canvas.drawRect(face, isInside(face) ? insidePaint : outsidePaint);
        }
    }
}
