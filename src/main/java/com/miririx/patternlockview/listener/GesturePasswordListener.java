package com.miririx.patternlockview.listener;

/**
 * 设置模式：手势密码需要画两次
 */
public interface GesturePasswordListener {
    /**
     * 第一次画完
     *
     * @return true 接受这次手势，等待再画一次；false 不接受，重新画第一次
     */
    boolean onPasswordDrawn(int passwordSize, String gesturePassword);

    /**
     * 第二次与第一次一致
     */
    void onSuccess(String gesturePassword);

    /**
     * 第二次与第一次不一致，重新开始
     */
    void onPasswordReset();
}
