package com.miririx.patternlockview.listener;

/**
 * 验证模式：每画完一次手势回调一次
 */
public interface GestureEventListener {
    /**
     * @param gesture 手势（格子编号1-9按顺序拼接，如"1235"）
     * @param count   本次之后还可以尝试的次数
     */
    void onGesture(String gesture, int count);
}
