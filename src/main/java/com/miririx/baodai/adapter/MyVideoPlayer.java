/*
 * Extends JZVideoPlayerStandard only to report when playback completes, forwarding each
 * onAutoCompletion to at most one optional VideoCompleteListener.
 */
package com.miririx.baodai.adapter;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JZVideoPlayerStandard;

/**
 * 自定义播放器，方便添加播放完成监听事件
 *
 */

public class MyVideoPlayer extends JZVideoPlayerStandard {


    /**
     * Holds a single listener: each set replaces the previous one, and null turns reporting off.
     */
    private VideoCompleteListener videoListener;

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MyVideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void onAutoCompletion() {
        // The listener runs after the superclass's onAutoCompletion() has finished, on every call.
        super.onAutoCompletion();

        if (null != videoListener) {
            videoListener.onVideoCompleted();
        }
    }

    public void setVideoListener(VideoCompleteListener listener) {

        this.videoListener = listener;
    }

    /**
     * Implemented by whoever needs to act once a video finishes on its own.
     */
    public interface VideoCompleteListener {
        void onVideoCompleted();
    }
}
