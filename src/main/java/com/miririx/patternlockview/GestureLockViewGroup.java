/*
 * A 3×3 pattern lock drawn directly on the group's canvas. Touches are hit-tested against nine
 * circles and the cells reached are collected in order. When the finger lifts, they become a
 * string of cell numbers handed to the setting or verifying logic. In setting mode the first
 * accepted drawing is kept and the next one is compared with it, while in verify mode each drawing
 * spends one try. After each finished drawing the trace stays for CLEAR_DELAY milliseconds, then
 * clearRunnable wipes it.
 */
package com.miririx.patternlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.miririx.patternlockview.listener.GestureEventListener;
import com.miririx.patternlockview.listener.GesturePasswordListener;
import com.miririx.patternlockview.listener.GestureVerifyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3手势密码控件。格子按行编号1-9（与NineMiniView一致），手势为经过的格子编号依次拼接。
 * 设置模式：画两次，经GesturePasswordListener回调；
 * 验证模式：每画一次扣一次次数，经GestureEventListener回调手势和剩余次数。
 */
public class GestureLockViewGroup extends RelativeLayout {

    private static final int COUNT = 3;
    /**
     * 画完后保留轨迹的时间
     */
    private static final long CLEAR_DELAY = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor;
    private int selectColor;
    private int errorColor;

    /**
     * Cell indices 0-8 in the order the finger reached them, each appearing at most once.
     */
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Set when a setting-mode drawing is rejected or mismatched. It switches lines and selected
     * circles to errorColor until the next clear.
     */
    private boolean error;
    /**
     * True between ACTION_DOWN and ACTION_UP. While set, onDraw adds a line from the last cell to
     * the finger.
     */
    private boolean drawing;
    private float fingerX;
    private float fingerY;

    /**
     * The view starts in setting mode, so setVerifyCallback alone does not switch to verifying;
     * setInPasswordSettingMode(false) is needed.
     */
    private boolean settingMode = true;
    /**
     * 设置模式下第一次画的手势
     */
    private String firstPassword;
    /**
     * 验证模式剩余次数，-1 不限
     */
    private int tryTimes = -1;

    private GestureEventListener gestureEventListener;
    private GesturePasswordListener passwordListener;
    private GestureVerifyCallback verifyCallback;

    /**
     * Posted after each finished drawing and removed on the next touch down and on detach, so a
     * stale clear cannot wipe a new trace.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearGesture();
        }
    };

    public GestureLockViewGroup(Context context) {
        this(context, null);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A RelativeLayout skips onDraw by default; without this call the circles and lines would
        // never be drawn.
        setWillNotDraw(false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GestureLockViewGroup);
        normalColor = a.getColor(R.styleable.GestureLockViewGroup_gesture_normal_color,
                ContextCompat.getColor(context, R.color.gesture_circle_normal));
        selectColor = a.getColor(R.styleable.GestureLockViewGroup_gesture_select_color,
                ContextCompat.getColor(context, R.color.gesture_circle_select));
        errorColor = a.getColor(R.styleable.GestureLockViewGroup_gesture_error_color,
                ContextCompat.getColor(context, R.color.gesture_circle_error));
        // Each colour falls back to the library's colour resource when the layout gives none.
        a.recycle();
    }

    public void setGestureEventListener(GestureEventListener listener) {
        gestureEventListener = listener;
    }

    public void setGesturePasswordSettingListener(GesturePasswordListener listener) {
        passwordListener = listener;
    }

    /**
     * @param tryTimes 验证模式可尝试的次数
     */
    public void setVerifyCallback(int tryTimes, GestureVerifyCallback callback) {
        // In verify mode a value of 0 blocks all touches at once. A negative value means
        // unlimited, because tryTimes is only decremented while it is positive.
        this.tryTimes = tryTimes;
        verifyCallback = callback;
    }

    /**
     * true 设置模式，false 验证模式
     */
    public void setInPasswordSettingMode(boolean inSettingMode) {
        // Switching modes drops any first drawing and clears the trace, so a half-finished setting
        // never carries over.
        settingMode = inSettingMode;
        firstPassword = null;
        clearGesture();
    }

    /**
     * The grid is a square of the shorter side, centred in the view.
     */
    private float side() {
        return Math.min(getWidth(), getHeight());
    }

    private float cellSize() {
        return side() / COUNT;
    }

    /**
     * The column is index % 3 and the row is index / 3. In a 600×900 view the cell size is 200, so
     * cell 4 is centred at (300, 450), which includes the 150px vertical margin.
     */
    private float centerX(int index) {
        return (getWidth() - side()) / 2 + (index % COUNT + 0.5f) * cellSize();
    }

    private float centerY(int index) {
        return (getHeight() - side()) / 2 + (index / COUNT + 0.5f) * cellSize();
    }

    /**
     * A radius of 0.3 cell keeps neighbouring circles apart, so at most one circle can contain a
     * point; a 200px cell gives 60px.
     */
    private float radius() {
        return cellSize() * 0.3f;
    }

    /**
     * 手指所在的格子（0-8），不在任何格子内返回-1
     */
    private int cellAt(float x, float y) {
        // Each circle is tested by squared distance, which avoids a square root, and the first hit
        // is returned.
        float r = radius();
        for (int i = 0; i < COUNT * COUNT; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the whole gesture, so a disabled view, or verify mode with no
        // tries left, ignores the finger.
        if (!isEnabled() || (!settingMode && tryTimes == 0)) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels a pending clear from the previous drawing and starts fresh. Returning
                // true claims the gesture, so MOVE and UP events arrive.
                removeCallbacks(clearRunnable);
                clearGesture();
                drawing = true;
                addCell();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Only cells whose circle contains a sampled touch point are added. A cell the
                    // finger skips over between samples is not inserted.
                    addCell();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    // The lift point is tested too, and then the finger line stops. A drawing that
                    // touched no cell produces no callback and no delayed clear.
                    addCell();
                    drawing = false;
                    if (!selected.isEmpty()) {
                        onGestureFinished(gestureOf(selected));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without any callback.
                clearGesture();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addCell() {
        int cell = cellAt(fingerX, fingerY);
        // Revisiting a cell is ignored. The view redraws on every call so the finger line follows
        // the touch.
        if (cell >= 0 && !selected.contains(cell)) {
            selected.add(cell);
        }
        invalidate();
    }

    /**
     * Cell numbers are index plus one, so indices 0, 1, 2, 4 give "1235". Each number is one
     * digit, so the string length equals the cell count that onPasswordDrawn receives.
     */
    private static String gestureOf(List<Integer> cells) {
        StringBuilder builder = new StringBuilder();
        for (int cell : cells) {
            builder.append(cell + 1);
        }
        return builder.toString();
    }

    /**
     * 一次手势画完
     */
    private void onGestureFinished(String gesture) {
        if (settingMode) {
            if (firstPassword == null) {
                // With no listener any first drawing is accepted. If the listener returns false,
                // the drawing is marked as an error and the next one is treated as a first drawing
                // again.
                if (passwordListener == null || passwordListener.onPasswordDrawn(gesture.length(), gesture)) {
                    firstPassword = gesture;
                } else {
                    error = true;
                }
            } else if (firstPassword.equals(gesture)) {
                if (passwordListener != null) {
                    passwordListener.onSuccess(gesture);
                }
            } else {
                // A mismatch forgets the first drawing, so the user starts over from the first of
                // the two.
                firstPassword = null;
                error = true;
                if (passwordListener != null) {
                    passwordListener.onPasswordReset();
                }
            }
        } else {
            // An unlimited count of -1 stays -1 and is passed as is. A positive count reaches 0
            // after the last allowed drawing, which reports failure and from then on blocks
            // touches.
            if (tryTimes > 0) {
                tryTimes--;
            }
            // Verify mode never sets error, so judging whether the gesture is right is left to the
            // listener.
            if (gestureEventListener != null) {
                gestureEventListener.onGesture(gesture, tryTimes);
            }
            if (tryTimes == 0 && verifyCallback != null) {
                verifyCallback.onVerifyFailed();
            }
        }
        postDelayed(clearRunnable, CLEAR_DELAY);
    }

    private void clearGesture() {
        // Does not cancel clearRunnable; the callers that start a new drawing remove it first.
        selected.clear();
        error = false;
        drawing = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending clear so it does not run after the view has left the window.
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        int lineColor = error ? errorColor : selectColor;

        // 连线
        paint.setStyle(Paint.Style.STROKE);
        // Lines are drawn before circles so the circle outlines cover the line ends. The line
        // width is a sixth of the radius.
        paint.setStrokeWidth(r / 6);
        paint.setColor(lineColor);
        for (int i = 1; i < selected.size(); i++) {
            int from = selected.get(i - 1);
            int to = selected.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }

        // 圆圈
        for (int i = 0; i < COUNT * COUNT; i++) {
            boolean on = selected.contains(i);
            paint.setColor(on ? lineColor : normalColor);
            // The style is reset on every pass because a selected circle's filled dot leaves the
            // paint in FILL.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 10);
            canvas.drawCircle(centerX(i), centerY(i), r, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), r / 3, paint);
            }
        }
    }
}
