/*
 * Draws a camera viewfinder overlay: four green corner brackets, a horizontal guide line at 60% of
 * the frame's height, and translucent black over everything outside the frame. setPatternSize must
 * run before the first draw, because it creates the paint and fills every frame field from the
 * display size and the given pattern size. draw only reads those fields. getFinder reports the
 * frame widened by the display-minus-pattern insets, and setLineRect only asks for a redraw.
 */
package com.miririx.ocrlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.miririx.ocrlib.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it.
 */
public class BankViewfinderView extends View {

    /**
     * Created in setPatternSize, so draw would fail on a null paint if setPatternSize has not been
     * called.
     */
    private Paint paint;

    private int screenWidth;

    private int screenHeight;

    private float frameLeft;

    private float frameRight;

    private float frameTop;

    private float frameBottom;

    /**
     * Loaded from a dimension resource and subtracted from both the top and the bottom of the
     * screen height to give the frame's starting height.
     */
    private float cornerMargin = 0f;

    /**
     * setPatternSize resets this to 3. draw extends line ends by strokeWidth / 2 in integer maths
     * (3 / 2 = 1), so the bracket arms overlap at each corner.
     */
    private int strokeWidth = 12;

    private int cornerLength = 60;

    /**
     * Half of the amount by which the display exceeds the pattern width. It is negative when the
     * pattern is wider than the display.
     */
    private float insetX = 0f;

    private float insetY = 0f;

    private Context context;

    private int centerX;

    private int centerY;

    private int viewWidth;

    private int viewHeight;

    public BankViewfinderView(Context context) {
        super(context);
        this.context = context;
    }

    public BankViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BankViewfinderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Sizes the frame from the display, not from this view's own bounds. The frame keeps a 1.58:1
     * width-to-height ratio, is shrunk until it fits the pattern width, and is centred on the
     * screen. The corner length is derived from the pattern's aspect fitted into the display.
     */
    public void setPatternSize(int width, int height, Handler handle) {
        this.viewWidth = width;
        this.viewHeight = height;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Log.d("tag", "-1-------->>" + screenWidth);
        float temp = 10.0f;
        cornerMargin = context.getResources().getDimension(R.dimen.public_60_dp);
        // 边宽
        insetX = (float) ((screenWidth - width) / 2.0);
        insetY = (float) ((screenHeight - height) / 2.0);
        // Centre of the whole display. Every frame edge is measured from here, so the frame is
        // screen-centred even if the view is offset.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        float ratio = 1.58f;
        float frameHeight = screenHeight - 2 * cornerMargin;// 高度
        float frameWidth = frameHeight * ratio;// 宽度
        Log.d("ocr", frameWidth + "<<--k---高度----g--1---->>" + frameHeight);
        // 按比例缩小，直到宽度不超过模板宽度
        float m = 10;
        // Both sides shrink by the same factor, so the 1.58 ratio holds. The factors compound:
        // ×0.9, then ×0.8, and so on. Example: frameHeight=720 gives frameWidth=1137.6, and with
        // width=1000 this becomes 1023.8, then 819.1. For width >= 0 the loop ends by m=0, where
        // frameWidth becomes 0.
        while (frameWidth > width) {
            m = m - 1;
            frameWidth = frameWidth * (m / temp);
            frameHeight = frameHeight * (m / temp);
        }
        Log.d("ocr", frameWidth + "<<--k---高度----g--2---->>" + frameHeight);
        frameLeft = (float) (centerX - frameWidth / 2.0);
        frameRight = (float) (centerX + frameWidth / 2.0);
        frameTop = (float) (centerY - frameHeight / 2.0);
        frameBottom = (float) (centerY + frameHeight / 2.0);

        // Fits the pattern's aspect into the display. The cross-multiplication compares
        // viewWidth/viewHeight with displayWidth/displayHeight without dividing. Example: pattern
        // 400x300 on a 1920x1080 display gives 432000 < 576000, so the height is pinned:
        // fitHeight=1080 and fitWidth=1440.
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        double fitWidth;
        double fitHeight;
        if (viewWidth * displayHeight < displayWidth * viewHeight) { // 设备宽高比大于模板的宽高比
            fitHeight = displayHeight;
            fitWidth = (double) viewWidth / (double) viewHeight * displayHeight;
        } else {
            fitWidth = displayWidth;
            fitHeight = (double) viewHeight / (double) viewWidth * displayWidth;
        }
        // For a landscape fit the width is taken as height × 4/3, then scaled by 420/480.
        // Continuing the example: 1080 × 4/3 = 1440, and 1440 / 480 × 420 = 1260.
        double k1 = (fitWidth / fitHeight >= 1.0 ? fitHeight * 4 / 3 : fitWidth) / 480 * 420;
        paint = new Paint();
        strokeWidth = 3;
        paint.setStrokeWidth(strokeWidth);
        // The cast applies to k1 before the integer division, so 1260 becomes 210 and any
        // remainder is dropped.
        cornerLength = (int) k1 / 6;
    }

    /**
     * The first eight lines form four L-shaped corner brackets, each arm cornerLength long. The
     * inner line runs from 15% to 85% of the frame width, at 60% of its height.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // 画边框
        paint.setColor(Color.GREEN);
        canvas.drawLine(frameLeft - strokeWidth / 2, frameTop, frameLeft + cornerLength, frameTop, paint);
        canvas.drawLine(frameLeft, frameTop - strokeWidth / 2, frameLeft, frameTop + cornerLength, paint);
        canvas.drawLine(frameRight, frameTop - strokeWidth / 2, frameRight, frameTop + cornerLength, paint);
        canvas.drawLine(frameRight + strokeWidth / 2, frameTop, frameRight - cornerLength, frameTop, paint);

        canvas.drawLine(frameLeft, frameBottom + strokeWidth / 2, frameLeft, frameBottom - cornerLength, paint);
        canvas.drawLine(frameLeft - strokeWidth / 2, frameBottom, frameLeft + cornerLength, frameBottom, paint);
        canvas.drawLine(frameRight + strokeWidth / 2, frameBottom, frameRight - cornerLength, frameBottom, paint);
        canvas.drawLine(frameRight, frameBottom + strokeWidth / 2, frameRight, frameBottom - cornerLength, paint);

        // 框内横线
        canvas.drawLine(frameLeft + (frameRight - frameLeft) * 0.15f, frameTop + (frameBottom - frameTop) * 0.6f,
                frameRight - (frameRight - frameLeft) * 0.15f, frameTop + (frameBottom - frameTop) * 0.6f, paint);

        // setColor also sets alpha, so the alpha must be set after it. 100 of 255 gives a partial
        // dim.
        paint.setColor(Color.BLACK);
        paint.setAlpha(100);
        // Four rectangles cover the top, left, bottom and right of the screen. They stop half a
        // stroke outside the frame so the dimming does not cover the green lines. The top and
        // bottom bands span the full width, and the side bands fill only between them.
        canvas.drawRect(0, 0, screenWidth, frameTop - strokeWidth / 2, paint);
        canvas.drawRect(0, frameTop - strokeWidth / 2, frameLeft - strokeWidth / 2, frameBottom + strokeWidth / 2,
                paint);
        canvas.drawRect(0, frameBottom + strokeWidth / 2, screenWidth, screenHeight, paint);
        canvas.drawRect(frameRight + strokeWidth / 2, frameTop - strokeWidth / 2, screenWidth,
                frameBottom + strokeWidth / 2, paint);
    }

    /**
     * Grows the frame by insetX and insetY on each side. Example: a 1920x1080 display with a
     * 1600x900 pattern grows it by 160 horizontally and 90 vertically. Negative insets shrink it
     * instead, and the int casts truncate toward zero.
     */
    public Rect getFinder() {
        return new Rect((int) (frameLeft - insetX), (int) (frameTop - insetY), (int) (frameRight + insetX),
                (int) (frameBottom + insetY));
    }

    /**
     * The height argument is ignored; this only schedules a redraw with the current frame.
     */
    public void setLineRect(int height) {
        invalidate();
    }
}
