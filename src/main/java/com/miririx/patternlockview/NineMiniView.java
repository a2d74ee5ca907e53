/*
 * Draws a 3x3 grid of filled circles inside the smaller of the two measured sides. Circles whose
 * number appears in the gesture string are coloured with the select colour, and the rest with the
 * normal colour. onMeasure fixes the cell size and radius that onDraw uses. setGesturePsw stores
 * the digits and triggers a redraw.
 */
package com.miririx.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class NineMiniView extends View {

    /**
     * Set to one third of the smaller measured side.
     */
    private float cellSize;//每个圆边框的宽高
    private float circleRadius;
    private int strokeWidth = 2;//笔的宽度
    /**
     * Subtracted from the radius, together with half the stroke width, to leave a gap between
     * circles.
     */
    private int padding = 8;
    private float circleCenterX;
    private float circleCenterY;
    private Paint paint;
    private int normalColor;
    private int selectColor;
    private int viewWidth;
    private int viewHeight;
    /**
     * Stays null until setGesturePsw is called. Each entry is a single character, so only the
     * digits 1 to 9 can match a circle.
     */
    private List<String> gesturePsw;


    public NineMiniView(Context context) {
        this(context, null);
    }

    public NineMiniView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NineMiniView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);

    }


    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //设置正常的颜色（未触摸到）
        normalColor = context.getResources().getColor(R.color.nine_circle_normal);
        //设置选中的颜色
        selectColor = context.getResources().getColor(R.color.nine_circle_select);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        // i is the column and j is the row, so circles are numbered row by row. For example, i=2,
        // j=1 gives 2 + 3 + 1 = 6, the right circle of the middle row.
        for (int i = 0; i < 3; i++) {
            circleCenterX = cellSize / 2 + i * cellSize;
            circleCenterY = cellSize / 2;
            for (int j = 0; j < 3; j++) {
                if (gesturePsw != null) {

                    if (gesturePsw.contains(String.valueOf(i + j * 3 + 1))) {
                        paint.setColor(selectColor);
                    } else {
                        paint.setColor(normalColor);
                    }
                } else {

                    paint.setColor(normalColor);
                }
                circleCenterY = cellSize / 2 + j * cellSize;
                canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);
            }
        }


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Example: 300x360 measures to 300. cellSize is 300 / 3 = 100 in integer maths, the radius
        // is 50, and the drawn radius is 50 - 1 - 8 = 41.
        viewWidth = viewWidth >= viewHeight ? viewHeight : viewWidth;
        cellSize = viewWidth / 3;
        circleRadius = cellSize / 2;
        circleCenterX = circleCenterY = circleRadius;
        circleRadius = circleRadius - strokeWidth / 2 - padding;
    }


    /**
     * gesture must not be null. An empty string draws every circle in the normal colour, and
     * repeated digits have no extra effect.
     */
    public void setGesturePsw(String gesture) {
        gesturePsw = new ArrayList<>();
        for (int i = 0; i < gesture.length(); i++) {
            gesturePsw.add(String.valueOf(gesture.charAt(i)));
        }

        invalidate();
    }
}
