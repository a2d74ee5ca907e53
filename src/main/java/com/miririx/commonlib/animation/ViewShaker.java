/*
 * Plays a short horizontal shake on a view; null is ignored.
 */
package com.miririx.commonlib.animation;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 左右抖动一个视图（如错误提示）
 */
public class ViewShaker {

    public static void shake(View view) {
        if (view == null) {
            return;
        }
        // 10 dp converted to pixels, for example 30 px at density 3.
        float distance = 10 * view.getResources().getDisplayMetrics().density;
        TranslateAnimation animation = new TranslateAnimation(0, distance, 0, 0);
        animation.setDuration(500);
        // The cycle interpolator swings the offset sinusoidally four times within 500 ms, reaching
        // the full distance on each side. No fill is set, so the view ends at its starting
        // position.
        animation.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(animation);
    }
}
