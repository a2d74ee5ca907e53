/*
 * Called by GestureLockViewGroup right after onGesture reports that no verify tries are left.
 */
package com.miririx.patternlockview.listener;

/**
 * 验证模式：尝试次数用完时回调
 */
public interface GestureVerifyCallback {
    void onVerifyFailed();
}
